// Stand-in for Fresco's SimpleDraweeView (not the library's code): shows the requested image, a
// resource id, an http(s) URI loaded off the main thread, or any URI that the platform opens.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {

    private PipelineDraweeControllerBuilder controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PipelineDraweeControllerBuilder getController() {
        return controller;
    }

    public void setController(final PipelineDraweeControllerBuilder controller) {
        this.controller = controller;
        if (controller.request.source == null) {
            setImageResource(controller.request.resourceId);
        } else if (controller.request.source.getScheme().startsWith("http")) {
            new Thread() {
                @Override
                public void run() {
                    try (InputStream in = new URL(controller.request.source.toString()).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // A later request wins over one that was still loading.
                                if (SimpleDraweeView.this.controller == controller) setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("SimpleDraweeView", "Failed to load " + controller.request.source, e);
                    }
                }
            }.start();
        } else {
            setImageURI(controller.request.source);
        }
    }
}
