/*
 * Full-photo screen: the base onCreate lays out photo_content and sets up the action bar, and then
 * this onCreate titles the screen, picks the file name at the intent's position from the photo
 * file array and decodes that asset into the photo view. Up leads to the first class named in
 * activity_000_classes. The Up arrow shows only when navigationHelper finds a loadable class in
 * that list other than this one.
 */
package melnobex.owl.wallpapers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the full photo at the position that the gallery hands on as "index_position".
 */
public class Gallery70954_Content extends AndromoActivity {

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery70954_activity_title);

        // A missing extra falls back to 0, the first photo. A position past the array's end throws
        // below, because only IOException is caught.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] files = getResources().getStringArray(R.array.Gallery70954_photo_files);
        ImageView photo = findViewById(R.id.photo);
        try (InputStream is = getAssets().open("Gallery70954/gallery_518731_182190_70954/" + files[position])) {
            photo.setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            // A missing or unreadable asset is only logged, so the photo is never set.
            e.printStackTrace();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery70954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Content";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
