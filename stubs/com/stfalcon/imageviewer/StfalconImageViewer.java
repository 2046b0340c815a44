// Stand-in for the StfalconImageViewer image viewer: shows the first image full screen in a
// dialog, loaded through the caller's ImageLoader. No paging, zoom or transition animation;
// Back closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public final class StfalconImageViewer {

    private StfalconImageViewer() {
    }

    public static class Builder<T> {

        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        /** Accepted; the stand-in has no transition animation. */
        public Builder<T> withTransitionFrom(ImageView imageView) {
            return this;
        }

        public void show() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dialog.setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (!images.isEmpty()) {
                imageLoader.loadImage(imageView, images.get(0));
            }
            dialog.show();
        }
    }
}
