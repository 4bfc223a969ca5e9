// Stand-in for Fresco's ImageRequestBuilder (not the library's code): an image by resource id or
// URI. The request that a() builds is the builder itself.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {

    public int resourceId;
    public Uri source;

    public static ImageRequestBuilder newBuilderWithResourceId(int resourceId) {
        ImageRequestBuilder builder = new ImageRequestBuilder();
        builder.resourceId = resourceId;
        return builder;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri source) {
        ImageRequestBuilder builder = new ImageRequestBuilder();
        builder.source = source;
        return builder;
    }

    public ImageRequestBuilder a() {
        return this;
    }
}
