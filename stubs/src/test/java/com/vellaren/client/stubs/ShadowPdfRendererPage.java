/*
 * Test stand-in, not app code: the Robolectric shadow of android.graphics.pdf.PdfRenderer.Page that
 * goes with ShadowPdfRenderer. Sizes and pixels come from Apache PDFBox (test scope,
 * org.apache.pdfbox:pdfbox:2.0.32).
 */
package com.vellaren.client.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    /** Size in points, width and height swapped for pages rotated by 90 or 270 degrees. */
    @Implementation
    protected int getWidth() {
        return (int) (rotated() ? box().getHeight() : box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return (int) (rotated() ? box().getWidth() : box().getHeight());
    }

    /**
     * Draws the page over the bitmap's current pixels: transform maps points to pixels (null
     * fits the page to the bitmap), destClip limits the drawn area (null means all of it).
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // renderMode is ignored in this stub, unlike the platform, which throws
        // IllegalArgumentException for a mode other than display or print. A non-affine matrix and
        // a clip reaching outside the bitmap are not rejected here either, while the platform
        // throws for both.
        if (closed) throw new IllegalStateException("Already closed");
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        int w = destination.getWidth();
        int h = destination.getHeight();
        AffineTransform at;
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            at = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        } else {
            at = AffineTransform.getScaleInstance((double) w / getWidth(), (double) h / getHeight());
        }
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        if (destClip != null) g.clipRect(destClip.left, destClip.top, destClip.width(), destClip.height());
        g.transform(at);
        try {
            owner.renderer.renderPageToGraphics(index, g);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D og = out.createGraphics();
        og.setComposite(AlphaComposite.SrcOver);
        og.drawImage(layer, 0, 0, null);
        og.dispose();
        out.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Already closed");
        closed = true;
        owner.openPage = null;
    }

    private PDPage page() {
        return owner.document.getPage(index);
    }

    private PDRectangle box() {
        return page().getCropBox();
    }

    private boolean rotated() {
        int r = ((page().getRotation() % 360) + 360) % 360;
        return r == 90 || r == 270;
    }
}
