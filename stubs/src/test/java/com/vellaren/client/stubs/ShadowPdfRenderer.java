/*
 * Test stand-in, not app code: a Robolectric shadow of android.graphics.pdf.PdfRenderer.
 * Robolectric ships no PdfRenderer shadow and the SDK 35 class fails in its constructor on the
 * host, so page count, page sizes (points) and pixels come from Apache PDFBox (test scope,
 * org.apache.pdfbox:pdfbox:2.0.32) reading the same file descriptor.
 * Pages are ShadowPdfRendererPage. Register both with
 * @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRendererPage.class}) or a
 * robolectric.properties "shadows=" entry naming both classes.
 */
package com.vellaren.client.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer renderer;
    PdfRenderer.Page openPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        // Reads from the start of the file whatever the descriptor's current offset. The stream
        // is left open: closing it would close the descriptor, which close() hands back like the
        // platform does.
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        stream.getChannel().position(0);
        document = PDDocument.load(readAll(stream));
        renderer = new PDFRenderer(document);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        // Same rules as the platform: one open page at a time, index inside the document.
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openPage != null) openPage.close();
        closed = true;
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
        }
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
