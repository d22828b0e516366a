package unique.packagename.util.imageloader;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.callmama.rcs.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import app.settings.callbacks.AppSettings;
import n.a.t0.avatar.ContactPhotoMask;

import unique.packagename.VippieApplication;

public class AppImageLoader extends ImageLoader {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partially
     * constructed instance.
     */
    public static volatile AppImageLoader instance = null;
    /**
     * Maps the string passed to getInitialsColor (an address) to its chosen colour. It is created
     * lazily on first use and kept for the process lifetime, so an address keeps one colour.
     */
    public static HashMap<String, Integer> colorCache;

    /**
     * Colour strings loaded once from the avatar colour array resource and parsed with
     * Color.parseColor when one is picked.
     */
    public static String[] defaultColors;
    /**
     * Keyed by dimension resource id and holding the pixel size that id resolved to, so each
     * dimension is read from resources once.
     */
    public static HashMap<Integer, Integer> fontSizeCache = new HashMap<Integer, Integer>();

    // time after which cached contact photos are dropped from the memory cache, 0 when nothing is pending
    public static long contactsChangeTime = 0;

    /**
     * Memory-cached options that show the list contact icon when the URI is empty.
     */
    public static final DisplayImageOptions listContactOptions =
            new DisplayImageOptions.Builder().cacheInMemory(true).showImageForEmptyUri(R.drawable.ic_list_contact)
                    .considerExifParams(true).build();

    /**
     * Decodes with power-of-two subsampling into RGB_565, two bytes per pixel instead of four.
     * Results are cached on disk and in memory, and the view is cleared before loading.
     */
    public static final DisplayImageOptions sampledOptions =
            new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisk(true).cacheInMemory(true)
                    .considerExifParams(true).resetViewBeforeLoading(true).build();

    /**
     * Scales to the exact target size and keeps results only in the disk cache, so large decoded
     * bitmaps do not stay in memory.
     */
    public static final DisplayImageOptions exactlyOptions =
            new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).cacheInMemory(false)
                    .considerExifParams(true).build();

    public static final DisplayImageOptions noMemoryCacheOptions =
            new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false).considerExifParams(true)
                    .resetViewBeforeLoading(false).build();

    public static final DisplayImageOptions sampledRgbOptions =
            new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisk(true).cacheInMemory(true)
                    .considerExifParams(true).resetViewBeforeLoading(true).build();

    static {
        // result is not used
        new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(30)).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).resetViewBeforeLoading(true)
                .build();
    }

    public static final DisplayImageOptions photoOptions =
            new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisk(true).cacheInMemory(true)
                    .considerExifParams(true).resetViewBeforeLoading(true).build();

    /**
     * Fallback returned by buildOptions for group avatars when the shape has no case of its own:
     * the group chat icon for empty or failed loads, memory cache only.
     */
    public static final DisplayImageOptions groupChatAvatarOptions =
            new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.ic_avatar_groupchat)
                    .showImageOnFail(R.drawable.ic_avatar_groupchat).build();

    public static final DisplayImageOptions contactAvatarOptions =
            new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.ic_avatar_contact).showImageOnFail(R.drawable.ic_avatar_contact)
                    .considerExifParams(true).build();

    static {
        // result is not used
        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.background_attachments)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).build();
    }

    /**
     * Rounds corners with a radius of 90 pixels, shows transparency while loading and caches
     * nowhere, so every display decodes again.
     */
    public static final DisplayImageOptions roundedTransparentOptions =
            new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(90))
                    .showImageOnLoading(android.R.color.transparent).showImageForEmptyUri(R.drawable.transparent_bg)
                    .cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();

    static {
        // results are not used
        new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .resetViewBeforeLoading(true).build();
        new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).resetViewBeforeLoading(false).build();
    }

    /**
     * Caches in memory and on disk and leaves the previous image in the view while the new one
     * loads.
     */
    public static final DisplayImageOptions noCacheRgbOptions =
            new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                    .cacheOnDisk(true).resetViewBeforeLoading(false).build();
    public static final DisplayImageOptions listContactRgbOptions =
            new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                    .cacheOnDisk(true).resetViewBeforeLoading(false).showImageForEmptyUri(R.drawable.ic_list_contact)
                    .build();

    static {
        // result is not used
        new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true)
                .considerExifParams(true).build();
    }

    /**
     * Returns singleton class instance
     */
    public static AppImageLoader getInstance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (AppImageLoader.class) {
                if (instance == null) {
                    instance = new AppImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Tries a synchronous load through shape-specific options, then a cached initials bitmap, then
     * draws a new one. A caller therefore gets an initials or placeholder bitmap when the photo
     * cannot be loaded. fontSize is a dimension resource id, 0 for the default size.
     */
    public Bitmap getPhotoBitmap(String uri, Context context, String address, boolean group, int fontSize) {
        TypePhoto photoType = ((AppSettings) VippieApplication.getAccount()).getPhotoType();
        Bitmap ret =
                loadImageSync(uri, null, buildOptions(photoType, context, address, group, true, fontSize));
        if (ret == null) {
            // The key depends only on the address, so the first bitmap drawn for an address is
            // reused later even if shape, group flag or font size differ.
            ret = getMemoryCache().get("photo_" + address);
            if (ret == null) {
                // Launcher large icon size in pixels; for example, 192 gives a 192x192 ARGB_8888
                // bitmap of 147456 bytes.
                int photoSize =
                        ((ActivityManager) context
                                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
                Drawable drawable =
                        createInitialsDrawable(photoType, context, address, group, fontSize);
                ret = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(ret);
                // Bounds fill the whole bitmap, because the drawable paints only within its
                // bounds.
                drawable.setBounds(0, 0, photoSize, photoSize);
                drawable.draw(canvas);
                getMemoryCache().put("photo_" + address, ret);
            }
        }
        return ret;
    }

    public void deleteImage(String url) {
        // Converting first makes the keys match the ones displayImage and loadImage used, since
        // both also pass URIs through toFileUri.
        url = toFileUri(url);
        // Removes every cached size variant of this URI from memory, then deletes the disk file if
        // the disk cache holds one.
        MemoryCacheUtils.removeFromCache(url, getMemoryCache());
        File cachedImage = getDiskCache().get(url);
        if (cachedImage != null)
            if (cachedImage.exists())
                cachedImage.delete();
    }

    @Override
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options,
            ImageSize targetSize, ImageLoadingListener listener,
            ImageLoadingProgressListener progressListener) {
        // ContactObserver sets contactsChangeTime to thirty seconds after a contacts change. A
        // change at 100000 ms sets 130000; a display at 120000 leaves the cache alone, and one at
        // 131000 clears it and resets the field to 0.
        if (contactsChangeTime != 0 && new Date().getTime() > contactsChangeTime) {
            // Drops every memory-cache entry whose key starts with the contacts provider URI, so
            // contact photos are decoded again after the change.
            MemoryCacheUtils.removeFromCache("content://com.android.contacts", getInstance().getMemoryCache());
            contactsChangeTime = 0;
        }
        // Passes null as the target size, so the caller's targetSize is not used on this path.
        super.displayImage(toFileUri(uri), imageAware, options, null, listener,
                progressListener);
    }

    @Override
    public void loadImage(String uri, ImageSize targetSize, DisplayImageOptions options,
            ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // The progress listener is replaced with null, so loads started here deliver no progress
        // callbacks.
        super.loadImage(toFileUri(uri), targetSize, options, listener, null);
    }

    public final String toFileUri(String uri) {
        if (!TextUtils.isEmpty(uri) && !uri.contains("://"))
            return "file://" + uri;
        return uri;
    }

    /**
     * Shows a non-group avatar; fontSize is a dimension resource id for the initials text.
     */
    public void displayPhotoWithSize(String uri, ImageView view, String address, int fontSize) {
        TypePhoto photoType = ((AppSettings) VippieApplication.getAccount()).getPhotoType();
        showPhoto(photoType, uri, view, address, false, fontSize);
    }

    /**
     * Passes font size 0, so initials use the default big font dimension.
     */
    public void displayPhotoOrGroup(String uri, ImageView view, String address, boolean group) {
        TypePhoto photoType = ((AppSettings) VippieApplication.getAccount()).getPhotoType();
        showPhoto(photoType, uri, view, address, group, 0);
    }

    /**
     * Builds options with forXmppUser false, so circular shaping comes from the view displayer or
     * the mask pre-processor rather than the bitmap processor used for synchronous loads.
     */
    public void showPhoto(TypePhoto photoType, String uri, ImageView view, String address,
            boolean group, int fontSize) {
        DisplayImageOptions displayImageOptions =
                buildOptions(photoType, view.getContext(), address, group, false, fontSize);
        displayImage(uri, view, displayImageOptions);
    }

    public final int getInitialsColor(Context context, String strInitials) {
        if (colorCache == null)
            colorCache = new HashMap<String, Integer>();

        // The first request for a string picks a random colour from the array and stores it, so
        // that string gets the same colour afterwards; different strings may share a colour.
        Integer color = colorCache.get(strInitials);
        if (color == null) {
            if (defaultColors == null)
                defaultColors = context.getResources().getStringArray(R.array.avatar_default_colors);
            String colorValue = defaultColors[new Random().nextInt(defaultColors.length)];
            color = Color.parseColor(colorValue);
            colorCache.put(strInitials, color);
        }
        return color;
    }

    /**
     * Only the three initials shapes produce text drawables. The group flag matters only in the
     * default branch, which returns the group chat or contact icon.
     */
    public final Drawable createInitialsDrawable(TypePhoto photoType, Context context, String address,
            boolean group, int fontSize) {
        Drawable drawable = null;

        switch (photoType) {
            case INITIALS_CIRCLE:
                drawable = TextDrawable
                        .builder()
                        .beginConfig()
                        .fontSize(getFontSize(context, fontSize))
                        .endConfig()
                        .buildRound(getInitials(address), getInitialsColor(context, address));
                break;
            case INITIALS_RECTANGLE:
                drawable = TextDrawable
                        .builder()
                        .beginConfig()
                        .fontSize(getFontSize(context, fontSize))
                        .endConfig()
                        .buildRect(getInitials(address), getInitialsColor(context, address));
                break;
            case INITIALS_HEART:
                // Initials are drawn on a transparent circle so the heart picture beneath shows
                // through; the second LayerDrawable layer draws on top of the first.
                TextDrawable initialDrawable =
                        TextDrawable
                                .builder()
                                .beginConfig()
                                .fontSize(getFontSize(context, fontSize))
                                .endConfig()
                                .buildRound(getInitials(address), context.getResources().getColor(R.color.transparent));
                drawable = new LayerDrawable(new Drawable[] {
                        context.getResources().getDrawable(R.drawable.ic_select_picture_contact_default),
                        initialDrawable });
                break;
            default:
                // Reached by CIRCLE and RECTANGLE.
                if (group)
                    drawable = context.getResources().getDrawable(R.drawable.ic_avatar_groupchat);
                else
                    drawable = context.getResources().getDrawable(R.drawable.ic_avatar_contact);
                break;
        }
        return drawable;
    }

    /**
     * fontSize is a dimension resource id, not pixels, and 0 selects the default big initials
     * size. The pixel value is truncated to int (18.75 becomes 18) and cached per id.
     */
    public final int getFontSize(Context context, int fontSize) {
        if (fontSize == 0)
            fontSize = R.dimen.initial_font_size_big;
        if (fontSizeCache.containsKey(fontSize))
            return fontSizeCache.get(fontSize);
        int fontSizeInt = (int) context.getResources().getDimension(fontSize);
        fontSizeCache.put(fontSize, fontSizeInt);
        return fontSizeInt;

    }

    /**
     * Takes the first character plus either the character after the first space or the second
     * character. "John Smith" gives "JS", "Alice" gives "Al", "A" gives "A", and "Ann " with a
     * trailing space gives "An" because nothing follows the space.
     */
    public final String getInitials(String address) {
        if (TextUtils.isEmpty(address))
            return "";
        String first =
                address != null && address.length() > 0 ? address.substring(0, 1) : "";
        String second = "";
        int spaceCount = address.indexOf(" ");
        // The length check keeps substring from running past the end when the space is the last
        // character.
        if (spaceCount > -1 && address.length() > spaceCount + 1) {
            second = address.substring(spaceCount + 1, spaceCount + 2);
        } else if (address.length() > 1) {
            first = first + address.substring(1, 2);
        }
        return first + second;
    }

    /**
     * Within this class, only getPhotoBitmap passes forXmppUser true. On that path the result is
     * returned as a bitmap rather than shown through a displayer, so circles are baked in by a
     * pre-processor. Initials drawables serve as empty-URI and failure images and are built with
     * group false, which the initials shapes ignore.
     */
    public final DisplayImageOptions buildOptions(TypePhoto photoType, Context context, String address,
            boolean group, boolean forXmppUser, int fontSize) {
        DisplayImageOptions options = null;
        Drawable drawable = null;
        DisplayImageOptions.Builder builder = null;
        switch (photoType) {
            case CIRCLE:
                drawable = null;
                if (group)
                    drawable = context.getResources().getDrawable(R.drawable.ic_list_groupchat);
                else
                    drawable = context.getResources().getDrawable(R.drawable.ic_list_contact);

                if (forXmppUser) {
                    options =
                            new DisplayImageOptions.Builder()
                                    .preProcessor(new PhotoProcessor())
                                    .cacheInMemory(true)
                                    .cacheOnDisk(false)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                } else {
                    options =
                            new DisplayImageOptions.Builder()
                                    .displayer(new CircleBitmapDisplayer()).cacheInMemory(true).cacheOnDisk(false)
                                    .showImageForEmptyUri(drawable).showImageOnFail(drawable)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                }
                break;
            case INITIALS_CIRCLE:
                drawable = createInitialsDrawable(photoType, context, address, false, fontSize);
                if (forXmppUser) {
                    options =
                            new DisplayImageOptions.Builder()
                                    .preProcessor(new PhotoProcessor())
                                    .cacheInMemory(true)
                                    .cacheOnDisk(false)
                                    .showImageForEmptyUri(drawable)
                                    .showImageOnFail(drawable)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                } else {
                    options =
                            new DisplayImageOptions.Builder()
                                    .displayer(new CircleBitmapDisplayer()).cacheInMemory(true).cacheOnDisk(false)
                                    .showImageForEmptyUri(drawable).showImageOnFail(drawable)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                }
                break;
            case INITIALS_HEART:
                drawable = createInitialsDrawable(photoType, context, address, false, fontSize);
                if (forXmppUser) {
                    // Both branches build the same mask pre-processed options, so heart avatars
                    // look alike whether loaded synchronously or shown in a view.
                    options =
                            new DisplayImageOptions.Builder().preProcessor(new ContactPhotoMask(context))
                                    .cacheInMemory(true).cacheOnDisk(false).showImageForEmptyUri(drawable)
                                    .showImageOnFail(drawable).bitmapConfig(Bitmap.Config.RGB_565).build();
                } else {
                    options =
                            new DisplayImageOptions.Builder().preProcessor(new ContactPhotoMask(context))
                                    .cacheInMemory(true).cacheOnDisk(false).showImageForEmptyUri(drawable)
                                    .showImageOnFail(drawable).bitmapConfig(Bitmap.Config.RGB_565).build();
                }
                break;
            case INITIALS_RECTANGLE:
                drawable = createInitialsDrawable(photoType, context, address, false, fontSize);
                // Rectangle initials need no shaping, so no displayer or processor is set.
                builder =
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                                .showImageForEmptyUri(drawable).showImageOnFail(drawable)
                                .bitmapConfig(Bitmap.Config.RGB_565);
                options = builder.build();
                break;
            default:
                // RECTANGLE, and any value without a case, reuse the shared static avatar options
                // instead of building new ones.
                if (group)
                    return groupChatAvatarOptions;
                else
                    return contactAvatarOptions;
        }
        return options;
    }

    /**
     * Synchronized so concurrent calls cannot both see a null observer and register twice. The
     * configuration is applied before the permission check, so the loader is initialised even
     * without contacts access.
     */
    public synchronized void startContactObserver(ImageLoaderConfiguration configuration,
            Context context) {
        super.init(configuration);

        // Read and write contacts permissions must both be granted; otherwise no observer is
        // registered and contactsChangeTime is never set.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            if (contactObserver == null) {
                contactObserver = new ContactObserver(new Handler());
                try {
                    // notifyForDescendants is false, so only notifications for exactly the
                    // contacts content URI reach the observer.
                    context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                            false, contactObserver);
                } catch (SecurityException e) {
                    // A refused registration is only logged, and the loader stays usable without
                    // the observer.
                    Log.e("d", "", e);
                }
            }
        }
    }

    public ContactObserver contactObserver;

    /**
     * onChange runs on the Handler's thread, here the thread that called startContactObserver. It
     * only records a deadline; displayImage does the clearing later.
     */
    public static class ContactObserver extends ContentObserver {
        public ContactObserver(Handler handler) {
            super(handler);

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (uri.toString().startsWith("content://com.android.contacts")) {
                // Each change pushes the deadline to thirty seconds from now, so a burst of
                // changes clears the cache once, at the first display at least thirty seconds
                // after the last change.
                contactsChangeTime = new Date().getTime() + 30 * 1000;
            }
        }
    }

    /**
     * Bakes a borderless circle into the bitmap. The same-sized ARGB_8888 copy keeps the corners
     * outside the circle transparent, which RGB_565 could not. Null input yields null.
     */
    public static class PhotoProcessor implements BitmapProcessor {
        @Override
        public Bitmap process(Bitmap originalBmp) {
            if (originalBmp == null)
                return null;
            Bitmap processedBmp =
                    Bitmap.createBitmap(originalBmp.getWidth(), originalBmp.getHeight(),
                            Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(processedBmp);
            new CircleBitmapDisplayer.CircleDrawable(originalBmp, null, 0.0F).draw(canvas);

            return processedBmp;
        }
    }

    /**
     * Synchronous non-group avatar with the default font size.
     */
    public Bitmap getPhoto(String uri, Context context, String address) {
        return getPhotoBitmap(uri, context, address, false, 0);
    }

    /**
     * Like getPhoto, but the caller chooses between the group and contact placeholder in the
     * default shape case.
     */
    public Bitmap getPhotoForGroup(String uri, Context context, String address, boolean isGroup) {
        return getPhotoBitmap(uri, context, address, isGroup, 0);
    }

    /**
     * Avatar shapes read from the account setting. The initials shapes carry a label string
     * resource; RECTANGLE and CIRCLE carry none.
     */
    public enum TypePhoto {
        RECTANGLE(null),
        CIRCLE(null),
        INITIALS_CIRCLE(R.string.avatar_shape_circle),
        INITIALS_RECTANGLE(R.string.avatar_shape_square),
        INITIALS_HEART(R.string.avatar_shape_heart);

        TypePhoto(Integer labelResId) {}
    }
}
