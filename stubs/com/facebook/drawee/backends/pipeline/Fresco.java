// Stand-in for Fresco's entry point (not the library's code): hands out controller builders.
package com.facebook.drawee.backends.pipeline;

public final class Fresco {

    public static final Fresco a = new Fresco();

    public PipelineDraweeControllerBuilder b() {
        return new PipelineDraweeControllerBuilder();
    }
}
