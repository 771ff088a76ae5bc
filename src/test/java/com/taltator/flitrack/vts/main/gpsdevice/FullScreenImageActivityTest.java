/*
 * Drives FullScreenImageActivity under Robolectric with an AttachmentItem and object id 7 in its
 * launch intent, then checks what it shows and where its two toolbar buttons lead. The open helper
 * builds a fresh intent and activity for each case, so an image-typed item (type 0) and a
 * PDF-typed item (type 1) each get their own screen.
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullScreenImageActivityTest {

    /**
     * The expiry date is fixed, so only the attachment type and the issue date change between the
     * two cases.
     */
    private static FullScreenImageActivity open(int type, String issueDate) {
        AttachmentItem item = new AttachmentItem();
        item.attachmentType = type;
        item.fileUrl = "http://127.0.0.1/doc7.png";
        item.issueDate = issueDate;
        item.expireDate = "01-03-2026";
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), FullScreenImageActivity.class)
                .putExtra(AppConstants.ATTACHMENT_ITEM, item).putExtra(AppConstants.OBJECT_ID, 7);
        return Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
    }

    @Test
    public void anImageOrThePdfIconWithTheDatesThenBackOrEdit() {
        FullScreenImageActivity image = open(0, "01-03-2024");
        assertEquals(View.GONE, image.findViewById(R.id.ivPDFDocument).getVisibility());
        // For an image the PDF icon stays hidden and the progress bar is still visible, since the
        // picture at the URL is still loading.
        assertEquals(View.VISIBLE, image.findViewById(R.id.pbFullScreen).getVisibility());
        assertEquals("Issue Date: 01-03-2024", ((TextView) image.findViewById(R.id.tvIssueDate)).getText().toString());
        assertEquals("Expire Date: 01-03-2026", ((TextView) image.findViewById(R.id.tvExpireDate)).getText().toString());
        image.findViewById(R.id.ivBack).performClick();
        assertTrue(image.isFinishing());

        // An empty issue date is expected to show as "--" after the label, not as a blank.
        FullScreenImageActivity pdf = open(1, "");
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.ivPDFDocument).getVisibility());
        assertEquals("Issue Date: --", ((TextView) pdf.findViewById(R.id.tvIssueDate)).getText().toString());
        // Edit both finishes this screen and starts ObjectDocumentDialogActivity.
        pdf.findViewById(R.id.ivEdit).performClick();
        assertTrue(pdf.isFinishing());
        Intent edit = shadowOf(pdf).getNextStartedActivity();
        assertEquals(ObjectDocumentDialogActivity.class.getName(), edit.getComponent().getClassName());
        // The -1 default would show if the object id 7 passed to open were not forwarded to the
        // edit screen.
        assertEquals(7, edit.getIntExtra(AppConstants.OBJECT_ID, -1));
    }
}
