/*
 * Shows a grid of photo thumbnails read from bundled assets and lets the user open a photo, share
 * it or set it as wallpaper. onCreate sizes square thumbnails from the display, builds the adapter
 * and registers a wallpaper-change receiver, which onDestroy unregisters. A tap goes from the view
 * holder to onItemClick, which opens a detail activity with the tapped position. A long press
 * builds a context menu whose item id is the adapter position and whose group picks the action.
 * Setting a wallpaper may first wait for a storage permission, keeping the chosen position in a
 * field until onRequestPermissionsResult resumes. It then either streams the asset straight to
 * WallpaperManager or exports it to the public Pictures folder and offers it to a "set as"
 * chooser.
 */
package melnobex.owl.wallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the ItemClickListener for its own adapter, so view holders report taps back to this
 * activity.
 */
public class Gallery70954 extends AndromoActivity implements ItemClickListener {

    /**
     * Both flags are static so the static nested view holder can read them; wallpaperEnabled is
     * false in lite builds, which hides the wallpaper menu entry and makes applyWallpaper do
     * nothing.
     */
    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !BuildFlags.isLite();

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected RecyclerView.LayoutManager layoutManager;

    GalleryAdapter adapter;
    protected RecyclerView recycler;
    int configId = -1;
    /**
     * Holds the photo chosen for a wallpaper across the asynchronous permission request, so
     * onRequestPermissionsResult applies the same photo.
     */
    private int selectedPosition;
    private int selectedIndex = -1;
    /**
     * Set just before a stream is handed to WallpaperManager and cleared on failure or when the
     * change broadcast arrives, so the receiver shows its success toast only while a set started
     * here is outstanding.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Final so that the register call in onCreate and the unregister call in onDestroy use the
     * same receiver instance.
     */
    private final BroadcastReceiver changeReceiver = new WallpaperChangeReceiver();
    /**
     * thumbnailSize and spanCount stay 0 until onCreate derives them from the display size.
     */
    private int thumbnailSize = 0;
    private int spanCount = 0;
    // 0 = list, 1 = grid
    private int layoutType = 1;
    /**
     * Kept in a field because the rationale dialog's listener runs later and reads the request
     * code from here.
     */
    int permissionRequestCode;

    /**
     * The item count is the length of the index file array, which is read once when the adapter is
     * built.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {

        int filesArrayId = R.array.Gallery70954_photo_index_files;
        String[] photoFiles;

        Resources resources;

        private final LayoutInflater inflater;
        private ThumbnailCache imageCache = null;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public GalleryAdapter(Context context, int size, ItemClickListener listener) {
            this.inflater = LayoutInflater.from(context);


            imageCache = ThumbnailCache.getInstance(context);

            resources = context.getResources();
            // Entries are file names relative to the gallery asset folder; onBindViewHolder joins
            // each one with that folder.
            photoFiles = resources.getStringArray(filesArrayId);

            thumbnailSize = size;
            clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                // Asset path is the folder prefix plus the file name; getPhotoPath in the activity
                // uses the same prefix with a different array.
                String assetFilePath = "Gallery70954/gallery_518731_182190_70954/" + photoFiles[position];
                ThumbnailLoadTask loadTask = new ThumbnailLoadTask(photoHolder.thumbnail, assetFilePath);
                // The tag is set to the asset path before the cache lookup and cleared only when
                // the cache returns a drawable at once, so a non-null tag marks a view whose
                // thumbnail was not served directly from the cache.
                photoHolder.thumbnail.setTag(assetFilePath);
                // The cache receives the load task together with the path; a null result means no
                // drawable is ready yet and the view keeps its current image.
                BitmapDrawable bd = imageCache.load(assetFilePath, loadTask);

                if (bd != null) {
                    photoHolder.thumbnail.setImageDrawable(bd);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater f = LayoutInflater.from(parent.getContext());
            // Every cell uses the grid entry layout, including when the activity picks the list
            // layout manager.
            View photoView = f.inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(photoView, thumbnailSize, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            private ItemClickListener itemClickListener;
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int size, ItemClickListener listener) {
                super(itemView);
                itemClickListener = listener;
                itemView.setOnClickListener(this);
                // Without a context menu listener a long press shows nothing, so registration is
                // skipped when both share and wallpaper are off.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Square size-by-size params make each thumbnail fill one column, because
                    // onCreate derives size as width divided by spanCount.
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(size, size);
                    thumbnail.setLayoutParams(lParams);
                }
            }

            @Override
            public final void onClick(View v) {
                if (itemClickListener != null) {
                    // getAdapterPosition can return NO_POSITION (-1) while the holder is being
                    // rebound or removed; the value is passed on unchanged.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id, which onContextItemSelected reads
                // back as the photo index; group 1 means wallpaper and group 3 means share.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }


    @Override
    public final void onItemClick(int position) {
        try {
            // The detail activity is looked up by name at runtime; if the class is not found the
            // tap is ignored.
            Class<?> activityClass = Class.forName("melnobex.owl.wallpapers.Gallery70954_Content");
            Intent intent = new Intent(this, activityClass);
            // CLEAR_TOP reuses a detail activity already in the back stack instead of stacking
            // another; "index_position" carries the tapped position.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.navigate(this, intent);
        } catch (ClassNotFoundException ignore) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery70954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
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
        return false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of NO_POSITION means no adapter position, so the item is passed to the superclass.
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Group 2 is consumed without any action; no entry added by the view holder uses
                // it.
                case 2: {
                    return true;
                }
                case 1: {
                    // Set Wallpaper
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        // Stored so the permission callback can apply the wallpaper for the same
                        // position later.
                        selectedPosition = index;
                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        int perm = ContextCompat.checkSelfPermission(this, permission);
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            // When the user has denied the permission before, a dialog explains
                            // the need first; only OK goes on to request it, while Cancel just
                            // closes the dialog.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                                String alertMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                ActivityCompat.requestPermissions(Gallery70954.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            }
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this)
                                        .setMessage(alertMessage)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                            // The menu event counts as handled while permission is pending; the
                            // wallpaper is applied later from onRequestPermissionsResult.
                            return true;
                        }
                        // Permission is already granted, so the wallpaper is applied at once.
                        applyWallpaper(selectedPosition);
                        return true;
                    }
                    // The break reaches the return true after the switch, so the event counts as
                    // handled even when the feature is off.
                    break;
                }
                case 3: {
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (shareEnabled) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String filePath = getPhotoPath(index);
                            if (filePath != "") {
                                // The stream is a content URI under the app's file asset provider
                                // authority with the asset path appended, so the receiving app
                                // reads the photo through that provider, not from a file.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://melnobex.owl.wallpapers.provider.FileAssetProvider/" + filePath));
                                // The chooser lets the user pick the target app each time.
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver stays registered from onCreate to onDestroy, so wallpaper changes are seen
        // even while another activity such as the chooser is in front.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(changeReceiver, filter);

        // configId starts at -1 and is read from the config only while it is still unset.
        if (configId == -1) {
            configId = ConfigReader.readConfigId(this);
        }

        setToolbarTitle(R.string.Gallery70954_activity_title);

        recycler = findViewById(R.id.recycler);
        if (recycler != null) {
            // Get and calculate screen size in pixels
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            thumbnailSize = display.getWidth();
            int screenHeight = display.getHeight();

            int targetSize = 3;
            // Thumbnail side is a third of the shorter screen side; for a 1080x1920 display,
            // min(360, 640) = 360.
            thumbnailSize = Math.min(thumbnailSize / targetSize, screenHeight / targetSize);
            spanCount = display.getWidth() / thumbnailSize;
            // Adds a column when the width is not an exact multiple: for 1920x1080 the size is
            // 360, 1920 / 360 = 5, and 5 < 5.33 gives 6 columns.
            if (spanCount < (double) display.getWidth() / thumbnailSize) {
                spanCount++;
            }
            // Recomputed so the columns fill the width exactly: 1920 / 6 = 320 pixels, while 1080
            // / 3 stays 360.
            thumbnailSize = display.getWidth() / spanCount;

            recycler.setHasFixedSize(true);
            switch (layoutType) {
                default:
                // Any layoutType other than 1 falls through to the list layout.
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                }
            }

            recycler.setLayoutManager(layoutManager);
            adapter = new GalleryAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                // Spacing between cells is added only for the grid layout.
                recycler.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            recycler.setAdapter(adapter);
        }
        // onDelayedAdLoad loads an ad into the same container again.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(changeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only a grant of the single requested permission continues; a denial, or the
                // empty result the platform gives when the request is cancelled, leaves the
                // wallpaper unchanged.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaper(selectedPosition);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    private String getPhotoPath(int index) {
        // Reads the photo files array, not the index array the adapter uses, and indexes it by
        // adapter position, so entry i here is the full photo for thumbnail i.
        String[] files = getResources().getStringArray(R.array.Gallery70954_photo_files);

        String pathPrefix = "Gallery70954/gallery_518731_182190_70954/";

        String sFilePath = "";
        if (files[index] != "") {
            sFilePath = pathPrefix + files[index];
        }

        return sFilePath;
    }

    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {
            // On devices older than GINGERBREAD, unless WallpaperCompat reports legacy mode, the
            // asset is streamed straight to WallpaperManager without writing a file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.isLegacy()) {
                // Set the wallpaper directly from the asset
                String sFilePath = getPhotoPath(index);
                if (sFilePath != "") {
                    InputStream is = null;
                    try {
                        // Set before setStream so the receiver, triggered by the resulting change
                        // broadcast, shows the success toast.
                        wallpaperSetPending = true;
                        is = getResources().getAssets().open(sFilePath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException ignore) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        closeQuietly(is);
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String sFilePath = getPhotoPath(index);
                if (sFilePath != "") {
                    // Export copies the photo to public storage so that another app can read it
                    // through MediaStore; a null result means the copy failed.
                    Uri fileUri = exportPhoto(index, wallpaperEnabled);
                    if (fileUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    ContentResolver cr = getContentResolver();
                    File f = new File(fileUri.getPath());
                    String path = f.getAbsolutePath();
                    String[] columns = {MediaStore.Images.Media._ID};
                    String selection = MediaStore.Images.Media.DATA + "=? ";
                    String[] selectionArgs = {path};
                    String sortOrder = null;
                    // Looks for an existing MediaStore row for exactly this file path.
                    Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, sortOrder);
                    Uri contentUri = null;
                    if (c != null && c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
                        int id = c.getInt(columnIndex);
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else {
                        // With no row found, a new one holding only the path is inserted, provided
                        // the file exists; otherwise contentUri stays null and nothing further
                        // happens.
                        if (f.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            contentUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // The cursor is closed on both branches once its id has been read.
                    if (c != null) {
                        c.close();
                    }
                    if (contentUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let whichever app the user picks read and write the
                        // content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK starts the chooser in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ignore) {
                            // Failed to find a viable handler
                            if (WallpaperCompat.hasFallbackHandler()) {
                                // Fall back to custom handler provided
                                WallpaperCompat.openFallback(this);
                            } else {
                                // Fall back to internal wallpaper handler
                                try {
                                    if (sFilePath != "") {
                                        InputStream is = null;
                                        try {
                                            wallpaperSetPending = true;
                                            is = getResources().getAssets().open(sFilePath);
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(is);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioe) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        } finally {
                                            closeQuietly(is);
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhoto(int index, boolean forWallpaper) {
        Uri uri = null;
        File outputFile = null;
        String sAssetPath = getPhotoPath(index);
        if (sAssetPath != "") {
            Uri assetUri = Uri.parse(sAssetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                String sFilePartName = fileName;
                // The extension keeps its dot: a file named photo.png gives ".png".
                String sAssetExt = fileName.substring(fileName.lastIndexOf("."));
                String sFileExt = sAssetExt;
                // For wallpapers the base name is always "wallpaper" with the asset's extension,
                // so photo.png is saved as wallpaper.png, then wallpaper1.png on the next export.
                if (forWallpaper) {
                    if ((fileName == null) || ("".equals(fileName))) {
                        // Add default name and extension
                        sFilePartName = "wallpaper";
                        sFileExt = ".jpg";
                    } else {
                        sFilePartName = "wallpaper";
                        sFileExt = sAssetExt;
                    }
                } else {
                    if ((fileName == null) || ("".equals(fileName))) {
                        sFilePartName = "image";
                        sFileExt = ".jpg";
                    }
                }
                File pictures = null;
                // From FROYO on the public Pictures directory comes from the platform; older
                // builds assemble the same path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Owl Wallpapers");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Owl Wallpapers");
                }
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }
                String sOutputDirectory = pictures.getAbsolutePath();
                String sOutputFileUri = null;
                if (sOutputDirectory != null) {
                    // uniqueFileUri picks a name not yet taken, so an earlier export is never
                    // overwritten.
                    sOutputFileUri = uniqueFileUri(sOutputDirectory, sFilePartName, sFileExt);
                }
                if (sOutputFileUri != null) {
                    uri = Uri.parse(sOutputFileUri);
                    if (uri != null) {
                        outputFile = new File(uri.getPath());
                    }
                }

                if (outputFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed in the package; a
                        // compressed asset throws IOException, which is caught below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(sAssetPath);
                        copyAssetToFile(afd, outputFile);
                        // After the copy, a media scan broadcast asks the platform to index the
                        // new file; on IOException the URI is set to null so the caller reports
                        // failure.
                        Intent pushMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(pushMedia);
                    } catch (IOException e) {
                        e.printStackTrace();
                        uri = null;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Appends an increasing counter to the base name until no file matches: with wallpaper.jpg and
     * wallpaper1.jpg present, the result ends in wallpaper2.jpg.
     */
    private static String uniqueFileUri(String sOutputDirectory, String sFilePartName, String sFileExt) {
        String sFileName = sFilePartName + sFileExt;
        int count = 0;

        File checkFile = new File(sOutputDirectory, sFileName);
        while (checkFile.exists()) {
            sFileName = sFilePartName + (++count) + sFileExt;
            checkFile = new File(sOutputDirectory, sFileName);
        }
        return "file://" + sOutputDirectory + File.separator + sFileName;
    }

    /**
     * Close errors are ignored because the stream has already been read or has already failed.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * A non-static inner class, so it can read and clear the activity's pending flag; registered
     * receivers run on the main thread, where the toast is shown.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast fires for any wallpaper change, so the flag limits the toast to sets
            // started from this screen.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Copies the asset in 8 KiB chunks until read returns -1, then closes both streams;
     * IOExceptions are printed and rethrown so exportPhoto can return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetSource, File targetOutput) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(assetSource.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetOutput));
            int bufferSize = 8192;
            byte[] buff = new byte[bufferSize];
            int len;
            while ((len = in.read(buff)) != -1) {
                // read may fill only part of the buffer, so only the first len bytes are written.
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
