package app.ui.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.callmama.rcs.R;

import java.io.InputStream;

import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.ui.profile.listener.ProfileChangeListener;

import lib.voip.log.AppLog;

/**
 * Lets the user change the own avatar: take a photo, pick one from the gallery or, when allowed,
 * remove it. The new avatar is stored and uploaded with the profile, and the host activity is told
 * when it is a ProfileChangeListener.
 */
public class PhotoChangeDialog extends DialogFragment {

    public static final String ARG_REMOVABLE = "removable";
    public static final int REQUEST_CAMERA = 41;
    public static final int REQUEST_GALLERY = 42;

    public static PhotoChangeDialog newInstance(boolean removable) {
        PhotoChangeDialog dialog = new PhotoChangeDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REMOVABLE, removable);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean removable = getArguments() != null && getArguments().getBoolean(ARG_REMOVABLE);
        String[] items = removable
                ? new String[]{getString(R.string.photo_take), getString(R.string.photo_choose), getString(R.string.photo_remove)}
                : new String[]{getString(R.string.photo_take), getString(R.string.photo_choose)};
        final AlertDialog alert = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.photo_change_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onItemChosen(which);
                    }
                })
                .create();
        // Keep the dialog, and with it this fragment, alive until the picked photo comes back.
        alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position);
            }
        });
        return alert;
    }

    public void onItemChosen(int which) {
        if (which == 0) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else if (which == 1) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, getString(R.string.photo_choose)), REQUEST_GALLERY);
        } else {
            saveAvatar(getActivity(), null);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bitmap bitmap = null;
            if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                bitmap = decode(getActivity(), data.getData());
            }
            if (bitmap != null) {
                saveAvatar(getActivity(), bitmap);
            }
        }
        dismissAllowingStateLoss();
    }

    public static Bitmap decode(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppLog.Logger.error("PhotoChangeDialog can't read " + uri, e);
            return null;
        }
    }

    /**
     * A null bitmap removes the avatar.
     */
    public static void saveAvatar(Activity activity, Bitmap bitmap) {
        if (activity == null) {
            return;
        }
        ProfileEditor editor = (ProfileEditor) ProfileRepository.getCurrentProfile().getEditor();
        editor.saveAvatar(activity, bitmap);
        editor.commitAndBroadcast(activity);
        editor.uploadProfile(activity, null);
        if (activity instanceof ProfileChangeListener) {
            ((ProfileChangeListener) activity).onProfileChanged();
        }
    }
}
