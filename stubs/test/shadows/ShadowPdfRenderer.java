// Stand-in for Android's PDF renderer, which Robolectric lacks: shadows of PdfRenderer and its Page, named in
// robolectric.properties. Counts the page objects, sizes each by its MediaBox, renders white.
package shadows;

import android.graphics.*;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.*;
import java.util.*;
import java.util.regex.*;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[([^]]*)]");
    @RealObject
    private PdfRenderer realObject;
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), "ISO-8859-1");
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("not a PDF");
        }
        for (String object : pdf.split("endobj")) {
            Matcher box = MEDIA_BOX.matcher(object + pdf);
            if (object.matches("(?s).*/Type\\s*/Page\\b.*") && box.find()) {
                double[] corners = Arrays.stream(box.group(1).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
                pages.add(new int[] {(int) (corners[2] - corners[0]), (int) (corners[3] - corners[1])});
            }
        }
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
    }

    /**
     * Does nothing, whereas Android's close releases the document and makes later calls throw
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Only fills the bitmap white, ignoring clip, transform and mode, where Android draws
            // the page's content.
            destination.eraseColor(Color.WHITE);
        }

        /**
         * Empty, while Android needs a page closed before openPage opens another.
         */
        @Implementation
        protected void close() {
        }
    }
}
