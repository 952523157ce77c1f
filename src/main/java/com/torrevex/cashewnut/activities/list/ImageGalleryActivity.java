/*
 * Shows a list of image and video file paths as full-screen pages in a ViewPager, with a toolbar
 * title of the form "position of total" and a menu action that forwards the current attachment to
 * a contact picker. onCreate reads the thread and starting-path extras, builds an adapter over the
 * shared imagePaths list, runs the attachment loader and then jumps to the starting path if the
 * list holds it. The adapter builds each page on demand: videos get a thumbnail and a play button,
 * and images are rotated by their EXIF orientation and scaled to 1024 pixels wide. The adapter
 * also writes the activity's mimeType field, and onDestroy detaches the view tree.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.torrevex.aqua.life.R;

public class ImageGalleryActivity extends CashewnutActivity {
    static String logTag = "ImageGalleryActivity";

    private ViewPager pager;
    /**
     * Thread id from the "thread" extra; it is null when the extra is absent.
     */
    String threadId = "";
    String mimeType = "";
    String attachmentPath = "";
    /**
     * Path the gallery opens on, taken from the "path" extra.
     */
    String filePath = "";
    Attachment attachment;
    /**
     * Backing list for the pager; the adapter holds this same reference, so entries added here
     * appear once notifyDataSetChanged runs.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    ImagePagerAdapter pagerAdapter = null;
    int currentIndex;

    /**
     * Resizes to exactly 1024 pixels wide and scaleHeight pixels high, scaling each axis on its
     * own, so callers keep the aspect ratio by passing height times 1024 over width; for 2048 by
     * 1536 with scaleHeight 768 both factors are 0.5, giving 1024 by 768. When a new bitmap is
     * produced the source is recycled, so callers must not use it afterwards.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int scaleHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) 1024) / width;
        float scaleHeight1 = ((float) scaleHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight1);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // createBitmap may hand back the source itself when no scaling is needed
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Returns the local file only when the message status is above 1, localPath is non-blank, and
     * the file exists with exactly attachment.size bytes; a file of any other length gives null.
     * Any exception is logged and also gives null.
     */
    static File findCachedFile(Message message, Attachment attachment) {
        try {
            if (message.status > 1) {
                if (attachment.localPath != null &&
                        !attachment.localPath.trim().equalsIgnoreCase("")) {
                    final File file = new File(attachment.localPath);
                    if (file.exists() && file.length() == attachment.size) {
                        return file;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(logTag + e.getMessage());
        }

        return null;
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback so the
     * drawable stops referring to its view, then empties each ViewGroup once its children are
     * handled.
     */
    private void releaseViews(View v) {
        try {
            if (v != null) {
                 Drawable d = v.getBackground();
                 if (d != null)
                     d.setCallback(null);
                if (v instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                        releaseViews(((ViewGroup) v).getChildAt(i));
                    }
                    // AdapterView throws UnsupportedOperationException from removeAllViews, so its
                    // children are left attached.
                    if (!(v instanceof AdapterView)) {
                        ((ViewGroup) v).removeAllViews();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log(logTag + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        pager = (ViewPager) findViewById(R.id.pager);

        Intent intent = getIntent();
        threadId = intent.getStringExtra("thread");
        filePath = intent.getStringExtra("path");
        pagerAdapter = new ImagePagerAdapter(this, imagePaths);
        // Called on the UI thread, runOnUiThread runs the loader at once, so its work is done
        // before the adapter is attached and before the index lookup below.
        runOnUiThread(new ImageGalleryAttachmentLoader(this));
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // A path not in the list leaves currentIndex at 0, so the first page shows and the title
        // reads "1 of N"; a path at index 2 of 5 gives "3 of 5".
        if (pagerAdapter.imagePaths.contains(filePath)) {
            currentIndex = pagerAdapter.imagePaths.indexOf(filePath);
            pager.setCurrentItem(currentIndex, true);
        }
        getSupportActionBar().setTitle((currentIndex + 1) + " of " + imagePaths.size());
        pager.addOnPageChangeListener(new ImageGalleryPageListener(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches drawable callbacks and empties view groups under MainView, then requests a
        // collection; System.gc is only a hint to the VM.
        releaseViews(findViewById(R.id.MainView));
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home hands RESULT_OK back to the caller before closing.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.fwd_image:
                try {
                    // The MIME type is derived from attachmentPath, the page shown.
                    mimeType = AttachmentTypes.getMimeType(attachmentPath);
                    // Any exception while building or starting the forward intent is only logged,
                    // and the gallery stays open.
                    Intent forwardIntent =
                            new Intent(appContext,
                                    ContactTabsActivity.class);
                    forwardIntent.putExtra("forwarded_attchment", attachmentPath);
                    forwardIntent.putExtra("mimeType", mimeType);
                    startActivity(forwardIntent);
                } catch (Exception e) {
                    Logger.log(logTag + e.getMessage());
                }
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * The ViewPager creates pages lazily; each page's inflated root is its own key object, which
     * isViewFromObject matches by identity and destroyItem removes.
     */
    public final class ImagePagerAdapter extends PagerAdapter {
        Activity activity;
        ArrayList<String> imagePaths;
        private LayoutInflater inflater;

        public ImagePagerAdapter(Activity activity,
                                 ArrayList<String> imagePaths) {
            this.activity = activity;
            this.imagePaths = imagePaths;
        }

        @Override
        public int getCount() {
            return this.imagePaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                    false);

            ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
            ImageView vedioImage = (ImageView) viewLayout.findViewById(R.id.vedioImage);
            ImageButton playButton = (ImageButton) viewLayout.findViewById(R.id.playButton);
            String filePath = imagePaths.get(position);
            // Overwrites the activity's mimeType field; the forward action recomputes it from
            // attachmentPath, so the last page built does not decide what is forwarded.
            mimeType =
                    AttachmentTypes.getMimeType(filePath);

            Bitmap scaledBitMap =
                    ConversationViewActivity.loadScaledBitmap(filePath);
            // A null scaled bitmap hands the page's play button and image view to
            // ImageThumbnailLoader; instantiateItem runs on the UI thread, so runOnUiThread runs
            // it immediately.
            if (scaledBitMap == null) {
                runOnUiThread(new ImageThumbnailLoader(ImageGalleryActivity.this, filePath, playButton, imgDisplay));
            } else if (AttachmentTypes.isVideo(mimeType)) {
            	playButton.setVisibility(View.VISIBLE);
                vedioImage.setImageBitmap(scaledBitMap);

            } else {
                // The orientation stays 0 when the EXIF tag is missing.
                int orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(filePath);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    Bitmap bmRotated = BitmapRotator.rotate(BitmapFactory.decodeFile(filePath), orientation);
                    // A failed full-size decode falls back to the quarter-size one read above.
                    if (bmRotated == null) bmRotated = BitmapRotator.rotate(scaledBitMap, orientation);
                    // The target height keeps the aspect ratio at 1024 wide: a 3000 by 2000 image
                    // gives 2000 * 1024 / 3000 = 682.67, truncated to 682.
                    imgDisplay.setImageBitmap(
                    		ImageGalleryActivity.scaleBitmap(bmRotated, (int) (bmRotated.getHeight() 
                    				* (1024.0 / bmRotated.getWidth()))));
                    playButton.setVisibility(View.GONE);
                } catch (IOException e) {
                    Logger.log(logTag + e.getMessage());
                }
            }
            // Every page gets the play listener, even image pages where the button is hidden.
            playButton.setOnClickListener(new VideoOpenListener(this, filePath));
            ((ViewPager) container).addView(viewLayout);

            // The returned root is the page key and must be a RelativeLayout, since
            // isViewFromObject and destroyItem cast it.
            return viewLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }
    }
}
