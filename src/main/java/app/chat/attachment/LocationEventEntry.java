/*
 * Shows a shared location as a chat row: optional text from data7 and data5 above a static map
 * image centred on the parsed coordinates, in a square sized from the screen width. Tapping the
 * row opens MapActivity with one marker and a zoom level read from the same event data. newView
 * builds and sizes the views once, and bindView fills them for each event.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.LinkedList;
import java.util.Locale;

import app.chat.SpanBounds;
import app.places.PlaceMarker;
import app.store.Releasable;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.widget.RoundedImageView;

public class LocationEventEntry extends EntryItem {

    @Override
    public void bindView(View itemView, Context context, Cursor cursor,
                         SpanBounds bounds, Releasable cache) {
        super.bindView(itemView, context, cursor, bounds,cache);
        LocationViewHolder locationViewHolder = (LocationViewHolder) itemView
                .getTag();
        // Empty data7 hides the text; otherwise data7 and data5 are joined by a line break.
        if (TextUtils.isEmpty(locationViewHolder.data.getValue("data7"))) {
            locationViewHolder.text.setVisibility(View.GONE);

        } else {
            locationViewHolder.text.setVisibility(View.VISIBLE);
            locationViewHolder.text.setText(locationViewHolder.data
                    .getValue("data7") +"\n"+ locationViewHolder.data
                    .getValue("data5"));
        }
        // data2 is parsed as latitude and data1 as longitude. If either is not a number, the
        // failure is logged and the image view is not given a new URL.
        try {
            double latitude = Double
                    .parseDouble(locationViewHolder.data.getValue("data2"));
            double longitude = Double
                    .parseDouble(locationViewHolder.data.getValue("data1"));
            // Requests a 300 by 300 map; buildStaticMapUrl adds the scale factor 2.
            final String url = buildStaticMapUrl(latitude, longitude, 300, 300, context);
            locationViewHolder.imageLoader.displayImage(url, locationViewHolder.image);
        } catch (NumberFormatException e) {
            Log.w("LocationEventEntry", "Could not parse doubles", e);
        }


    }


    @Override
    public EntryViewHolder newViewHolder(Releasable cache) {
        return new LocationViewHolder(cache);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent,
                        Cursor cursor, IEntryTypeProvider.ViewMode mode, Releasable cache) {
        View view = inflateLayout(inflater, cursor, R.layout.location_item, mode,
                cache);
        LocationViewHolder locationViewHolder = (LocationViewHolder) view
                .getTag();
        locationViewHolder.image = (RoundedImageView) view
                .findViewById(R.id.location_image);
        int type = cursor.getInt(12);
        if (type == 1) {
            // Direction only changes the placeholder colour; both directions use corner radius 30.
            locationViewHolder.image.placeholderColor = R.color.messages_incoming_row_bg;
            locationViewHolder.image.cornerRadius = 30;

        } else {
            locationViewHolder.image.placeholderColor = R.color.messages_outgoing_row_bg;
            locationViewHolder.image.cornerRadius = 30;
        }
        ImageView image = locationViewHolder.image;
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The image becomes a square three quarters of the display width, so a 1080 px wide
        // display gives 810 by 810. getWidth is deprecated, hence the suppression above newView.
        int dimen = (int) (display.getWidth() * 0.75f);
        image.getLayoutParams().width = image.getLayoutParams().height = dimen;


        locationViewHolder.text = (TextView) view
                .findViewById(R.id.messages_list_row_text);


        locationViewHolder.tinyComponent = (FrameLayout) view
                .findViewById(R.id.tiny_component);

        Context ctx = inflater.getContext();
        int maxEmotWidth = ctx.getResources().getDimensionPixelSize(
                R.dimen.emot_icons_message_icon_width);
        int maxEmotHeight = ctx.getResources().getDimensionPixelSize(
                R.dimen.emot_icons_message_icon_height);

        return view;
    }

    /**
     * Locale.US keeps the decimal point in each %f, which some locales would write as a comma
     * inside the query. Zoom 14 and scale 2 are fixed, the marker sits on the centre point, %%
     * writes a literal percent sign, and the key comes from a string resource.
     */
    public final String buildStaticMapUrl(double lat, double lang,
                                     int screenWidth, int screenHeight, Context context) {
        return String
                .format(Locale.US,
                        "http://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&scale=%d&markers=color:blue%%7C%f,%f&sensor=true&visual_refresh=true&key=%s",
                        lat, lang, 14, screenWidth, screenHeight, 2, lat,
                        lang, context.getString(R.string.custom_map_key));

    }

    @Override
    public void onItemClick(View view, Activity activityRef, Object additionalData) {
            LocationViewHolder tag = (LocationViewHolder) view.getTag();
            EventData data = tag.data;
        Intent intent = new Intent(activityRef, MapActivity.class);

        LinkedList<PlaceMarker> list = new LinkedList<PlaceMarker>();
        // Unlike bindView, nothing here catches a parse failure, so data1, data2 and data3 must
        // hold numbers for the map to open. data4 is the third PlaceMarker argument.
        list.add(new PlaceMarker(Double.parseDouble(data.getValue("data1")
        ), Double.parseDouble(data
                .getValue("data2")), data.getValue("data4")));

        // LinkedList is Serializable, so the list goes through the Serializable putExtra overload.
        intent.putExtra("intent_received_markers",
                list);

        intent.putExtra("intent_zoom", Float.parseFloat(data.getValue("data3")));
        activityRef.startActivity(intent);

    }

    /**
     * Adds the map image and caption text to the shared holder fields.
     */
    public static class LocationViewHolder extends EntryViewHolder {

        public RoundedImageView image;
        public TextView text;

        public LocationViewHolder(Releasable cache) {
            super(cache);
        }
    }
}
