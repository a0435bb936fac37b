/*
 * Takes the entry's title, description and image address from the extras RSSActivityBase.openEntry
 * sets, loads the image through Volley into the zoomable view, and keeps the loaded bitmap in
 * photo. photo stays null until a bitmap arrives, so the wallpaper and save actions check it
 * first. A request queue exists only when there is an image address, and onDestroy stops it.
 */
package com.mivorio.dev86290.app245500;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One feed entry: its photo, zoomable, and its text in a sliding panel that a tap on the photo
 * opens and closes. The PHOTO_WALLPAPER, PHOTO_DOWNLOAD and PHOTO_TEXT extras grant the options
 * menu's set-wallpaper, save and show-text items.
 */
public class RSSPhotoContentActivity extends SherlockActivity implements View.OnClickListener, ImageLoader.ImageListener {

    /**
     * All three default to false, so each menu item stays hidden unless its extra is set to true.
     */
    private boolean wallpaperEnabled = false;
    private boolean downloadEnabled = false;
    private boolean textEnabled = false;

    private String imageUrl = null;
    private Bitmap photo = null;

    private ImageViewTouch imageView = null;
    private SlidingPanel textPanel = null;

    private RequestQueue requestQueue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_photo_content);

        Intent intent = getIntent();
        this.wallpaperEnabled = intent.getBooleanExtra("PHOTO_WALLPAPER", false);
        this.downloadEnabled = intent.getBooleanExtra("PHOTO_DOWNLOAD", false);
        this.textEnabled = intent.getBooleanExtra("PHOTO_TEXT", false);
        this.imageUrl = intent.getStringExtra("RSS_IMAGE");

        String title = intent.getStringExtra("RSS_TITLE");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        this.imageView = (ImageViewTouch) findViewById(R.id.photo_image);
        this.imageView.setOnClickListener(this);

        this.textPanel = (SlidingPanel) findViewById(R.id.photo_text_panel);
        String description = intent.getStringExtra("RSS_DESCRIPTION");
        // Missing parts become empty text, e.g. title Sunset without a description gives
        // <b>Sunset</b><br/>, a bold title over the description.
        String html = "<b>" + (title != null ? title : "") + "</b><br/>" + (description != null ? description : "");
        ((TextView) findViewById(R.id.photo_text)).setText(Html.fromHtml(html));

        // With no image address no request is made and photo stays null for the life of the
        // screen.
        if (this.imageUrl != null && this.imageUrl.length() > 0) {
            this.requestQueue = Volley.newRequestQueue(this);
            // Results arrive in onResponse or onErrorResponse, since this activity is the
            // listener.
            new ImageLoader(this.requestQueue, ImageCacheFactory.getImageCache()).get(this.imageUrl, this);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.requestQueue != null) {
            this.requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        Bitmap bitmap = response.getBitmap();
        // The first immediate call of an uncached photo carries no bitmap yet.
        if (bitmap != null) {
            this.photo = bitmap;
            this.imageView.setImageBitmap(bitmap);
            // The fade-in is posted, so it starts on a later pass of the main loop, after the new
            // bitmap is in place.
            this.imageView.post(new ViewAnimationStarter(this.imageView, AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // photo stays null after an error, so the save and wallpaper items report the photo as not
        // loaded.
        Toast.makeText(this, R.string.photo_load_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        // A tap on the photo opens or closes the text panel.
        if (this.textEnabled) {
            // With text disabled a tap on the photo does nothing.
            this.textPanel.setOpen(!this.textPanel.isOpen(), true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.rss_photo_options_menu, menu);
        // Visibility comes from the extras read in onCreate.
        menu.findItem(R.id.photo_set_wallpaper).setVisible(this.wallpaperEnabled);
        menu.findItem(R.id.photo_save).setVisible(this.downloadEnabled);
        menu.findItem(R.id.photo_show_text).setVisible(this.textEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.photo_set_wallpaper) {
            setWallpaper();
            return true;
        } else if (id == R.id.photo_save) {
            savePhoto();
            return true;
        } else if (id == R.id.photo_show_text) {
            // Same toggle as a tap on the photo, reachable only when textEnabled made the item
            // visible.
            this.textPanel.setOpen(!this.textPanel.isOpen(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setWallpaper() {
        if (this.photo == null) {
            Toast.makeText(this, R.string.photo_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // setBitmap reports a failure as IOException, which gives the error toast.
            WallpaperManager.getInstance(this).setBitmap(this.photo);
            Toast.makeText(this, R.string.photo_wallpaper_set, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.photo_wallpaper_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the photo into the app's pictures folder, named after the photo's URL.
     */
    private void savePhoto() {
        if (this.photo == null) {
            Toast.makeText(this, R.string.photo_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        // getExternalFilesDir returns null when external storage is unavailable; the public
        // pictures folder is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        // The mkdirs result is not checked; a missing folder surfaces as FileNotFoundException
        // when the stream opens, which gives the error toast.
        dir.mkdirs();

        // imageUrl is non-null here, since photo is only set by a request made with a non-empty
        // address.
        String name = Uri.parse(this.imageUrl).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "photo_" + System.currentTimeMillis();
        }
        // A .png photo is kept as PNG, anything else is written as JPEG.
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Examples: cat.PNG stays cat.PNG and is written as PNG, cat.jpeg stays as JPEG, cat.gif
        // becomes cat.gif.jpg written as JPEG.
        if (format == Bitmap.CompressFormat.JPEG && !name.toLowerCase().endsWith(".jpg") && !name.toLowerCase().endsWith(".jpeg")) {
            name = name + ".jpg";
        }
        // An existing file with the same name is overwritten.
        File file = new File(dir, name);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 95 applies to JPEG; PNG is lossless and ignores it.
            this.photo.compress(format, 95, out);
            Toast.makeText(this, getString(R.string.photo_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.photo_save_error, Toast.LENGTH_LONG).show();
        } finally {
            if (out != null) {
                try {
                    // A failure while closing is ignored; the result toast has already been shown.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
