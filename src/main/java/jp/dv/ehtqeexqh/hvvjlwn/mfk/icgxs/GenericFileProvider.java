/*
 * Subclasses the support FileProvider without adding or changing any behavior.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public GenericFileProvider() {

    }
}
