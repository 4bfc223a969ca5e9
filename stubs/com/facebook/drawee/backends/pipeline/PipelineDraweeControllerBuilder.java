// Stand-in for Fresco's controller builder (not the library's code). The controller that c()
// builds is the builder itself: the image request that a SimpleDraweeView shows.
package com.facebook.drawee.backends.pipeline;

import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class PipelineDraweeControllerBuilder {

    public ImageRequestBuilder request;

    public PipelineDraweeControllerBuilder a(ImageRequestBuilder request) {
        this.request = request;
        return this;
    }

    /** Whether animations play by themselves: this stand-in shows still images only. */
    public PipelineDraweeControllerBuilder a(boolean autoPlayAnimations) {
        return this;
    }

    /** The view's current controller, which the new one replaces. */
    public PipelineDraweeControllerBuilder a(PipelineDraweeControllerBuilder oldController) {
        return this;
    }

    public PipelineDraweeControllerBuilder c() {
        return this;
    }
}
