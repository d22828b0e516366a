package unique.packagename.codec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;

import app.codec.CodecPreferences;
import app.core.BaseActivity;
import app.settings.callbacks.AppSettings;

/**
 * Lists the codecs of one type in offer order: a tap switches a codec on or off, a long tap moves
 * it to the top. Every change is stored at once, as CodecPreferences reads it (the priority, negated
 * for a codec that is off) and as the codec's on/off setting.
 */
public class CodecActivity extends BaseActivity {

	public static final String EXTRA_CODEC_TYPE = "codec_type";

	public Codec.TYPE type;
	public List<Codec> codecs = new ArrayList<Codec>();
	public ListView listView;
	public ArrayAdapter<String> adapter;
	public CodecPreferences codecPreferences = new CodecPreferences();

	public static void startForType(Activity activity, Codec.TYPE type) {
		Intent intent = new Intent(activity, CodecActivity.class);
		intent.putExtra(EXTRA_CODEC_TYPE, type.name());
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codec_activity);
		String typeName = getIntent().getStringExtra(EXTRA_CODEC_TYPE);
		type = typeName == null ? Codec.TYPE.AUDIO : Codec.TYPE.valueOf(typeName);

		listView = (ListView) findViewById(R.id.codec_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Codec codec = codecs.get(position);
				codec.mIsEnable = listView.isItemChecked(position);
				saveCodecs(CodecActivity.this);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				codecs.add(0, codecs.remove(position));
				saveCodecs(CodecActivity.this);
				showCodecs();
				return true;
			}
		});
		loadCodecs();
	}

	public final void loadCodecs() {
		codecs.clear();
		for (Codec codec : codecPreferences.loadCodecs(this)) {
			if (codec.type == type) {
				codecs.add(codec);
			}
		}
		showCodecs();
	}

	public final void showCodecs() {
		adapter.clear();
		for (int i = 0; i < codecs.size(); i++) {
			adapter.add(codecs.get(i).getLabel());
		}
		adapter.notifyDataSetChanged();
		for (int i = 0; i < codecs.size(); i++) {
			listView.setItemChecked(i, codecs.get(i).mIsEnable);
		}
	}

	/**
	 * Priorities follow the list order from 1, so a stored priority is never 0 and its sign alone
	 * tells whether the codec is on.
	 */
	public static void saveCodecs(CodecActivity activity) {
		SharedPreferences.Editor editor = activity
				.getSharedPreferences(activity.codecPreferences.getPrefsName(activity), Context.MODE_PRIVATE).edit();
		AppSettings settings = AppSettings.getInstance();
		for (int i = 0; i < activity.codecs.size(); i++) {
			Codec codec = activity.codecs.get(i);
			codec.mPriority = i + 1;
			editor.putInt(codec.name(), codec.mIsEnable ? codec.mPriority : -codec.mPriority);
			settings.settingsStore.setBoolean(codec.getSettingsKey(), codec.mIsEnable);
		}
		editor.apply();
		settings.settingsStore.saveToDefaultPrefs();
	}

	@Override
	public String getScreenTitle() {
		return getString(type == Codec.TYPE.VIDEO ? R.string.codec_video_title : R.string.codec_audio_title);
	}
}
