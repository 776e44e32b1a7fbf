/*
 * newInstance puts the picture's URI in the arguments, so it survives the fragment being
 * recreated. onCreateView makes a plain fitted ImageView, and onActivityCreated asks the hosting
 * ImageDetailActivity's fetcher to fill it. The host must be an ImageDetailActivity, since it is
 * cast without a check.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of ImageDetailActivity: a picture loaded through the activity's ImageFetcher.
 */
public class ImageFragments extends Fragment {

    private static final String IMAGE_URI = "image_uri";

    private ImageView imageView;

    public static ImageFragments newInstance(String imageUri) {
        ImageFragments fragment = new ImageFragments();
        Bundle args = new Bundle();
        args.putString(IMAGE_URI, imageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point the activity's onCreate has run, so its fetcher exists.
        super.onActivityCreated(savedInstanceState);
        ((ImageDetailActivity) getActivity()).getImageFetcher()
                .loadImage(getArguments().getString(IMAGE_URI), imageView);
    }
}
