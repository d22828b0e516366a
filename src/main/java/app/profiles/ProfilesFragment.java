/*
 * Lists profile names kept as the keys of the private "profiles" SharedPreferences file, and lets
 * the user add names, delete names that are not checked from a context menu, and check one row in
 * a single-choice list. onCreateView builds the adapter from the stored keys and seeds the file
 * with the current profile when it is empty. onViewCreated checks the current profile's row.
 * onDestroyView writes the checked row back as the one key set to true, then reloads settings and
 * codecs if the choice changed. profileStore is first set inside onCreateView, so onViewCreated
 * and onDestroyView depend on it having run.
 */
package app.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.BaseFragment2;
import app.codec.CodecPreferences;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import unique.packagename.VippieApplication;

public class ProfilesFragment extends BaseFragment2 {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_profiles);
    }

    public PrefKeyProvider profileStore;
    public EditText profileNameField;
    public View addButton;
    public ArrayAdapter<String> profilesAdapter;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0: /*delete*/
                // The checked row can't be deleted, because onDestroyView reads the checked
                // position back as the chosen profile.
                int checkedPosition = getListView().getCheckedItemPosition();
                if (checkedPosition != info.position) {
                    String profileName = profilesAdapter.getItem(info.position);
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("profiles", Context.MODE_PRIVATE).edit();
                    editor.remove(profileName);
                    editor.commit();
                    profilesAdapter.remove(profileName);
                    // Removing a row above the checked one shifts the checked name up by one: with
                    // row 3 checked, deleting row 1 moves that name to row 2, so the check is
                    // moved to row 2 to stay on the same name.
                    if (info.position < checkedPosition) {
                        getListView().setItemChecked(checkedPosition - 1, true);
                    }
                } else {
                    Toast.makeText(getActivity(), "Cannot remove currently selected profile", Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 0 is the id the delete case in onContextItemSelected switches on.
        menu.add(0, 0, 0, R.string.menu_delete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.profile_activity, container, false);
        profileNameField = (EditText) view.findViewById(R.id.profile_name);
        addButton = view.findViewById(R.id.profile_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String profile = profileNameField.getText().toString();
                if (!TextUtils.isEmpty(profile)) {
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("profiles", Context.MODE_PRIVATE).edit();
                    // New profiles are stored as false; only onDestroyView sets a key to true.
                    editor.putBoolean(profile, false);
                    editor.commit();
                    profilesAdapter.add(profile);
                    profileNameField.setText("");
                }
            }
        });

        List<String> keys = getKeysFromPrefs();
        // Rows follow the iteration order of the map returned by getAll, so the adapter and the
        // file share the same names but not a defined order.
        profilesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, keys);
        setListAdapter(profilesAdapter);
        return view;
    }

    private List<String> getKeysFromPrefs() {
        this.profileStore = new PrefKeyProvider();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("profiles", Context.MODE_PRIVATE);
        // With an empty file the current profile name is stored as true, so the list holds the row
        // that onViewCreated will check.
        if (sharedPreferences.getAll().isEmpty()) {
            String preferredProfileKey = profileStore.getCurrentProfile(getActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(preferredProfileKey, true);
            editor.commit();
        }
        Map<String, ?> allEntries = sharedPreferences.getAll();
        return new ArrayList<>(allEntries.keySet());

    }

    @Override
    public void onDestroyView() {
        String oldProfile = profileStore.getCurrentProfile(getActivity());
        String newProfile = profilesAdapter.getItem(getListView().getCheckedItemPosition());
        // When the checked profile is the current one, nothing is written and nothing is reloaded.
        if (!oldProfile.equals(newProfile)) {

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("profiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Every stored key is rewritten, so that only the checked name is true and all the
            // others are false.
            for (String key : sharedPreferences.getAll().keySet()) {
                if (newProfile.equals(key)) {
                    editor.putBoolean(key, true);
                } else {
                    editor.putBoolean(key, false);
                }
            }
            editor.commit();
            // Runs after the commit: the account's settings store is reloaded from the default
            // preferences and the codecs are loaded again.
            SettingsStore settingsStore = ((AppSettings) VippieApplication.getAccount()).settingsStore;
            settingsStore.load(PreferenceManager.getDefaultSharedPreferences(settingsStore.context));
            //restart codecs
            new CodecPreferences().loadCodecs(getActivity());
        }

        // super runs last because the code above still reads the list view's checked position.
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        registerForContextMenu(getListView());
        // Single-choice mode is set once the adapter exists, then the row whose name matches
        // getCurrentProfile is checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String currentProfileName = profileStore.getCurrentProfile(getActivity());
        getListView().setItemChecked(profilesAdapter.getPosition(currentProfileName), true);

    }
}
