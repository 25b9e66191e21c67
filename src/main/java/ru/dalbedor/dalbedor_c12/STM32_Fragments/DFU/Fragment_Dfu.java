/*
 * Lets the user pick, download and flash firmware onto a controller over USB in DFU mode, and
 * shows the controller's current firmware version and date. At start it fetches a JSON list of
 * firmware versions into a spinner, asks for USB permission and requests block 400 from the
 * controller through the Transmitter. Flashing follows a fixed order. First a local file is chosen
 * and checked by Dfu. The user confirms, and the fragment sends the DFU command. StmFlashTask
 * waits until onUsbConnected sets STMInDFU, then runs verify, erase and program. The volatile
 * flags STMInDFU and STMInDFUFlash are shared between the UI thread and the two background tasks,
 * and they control how long the waiting loop and the animation loop run.
 */
package ru.dalbedor.dalbedor_c12.STM32_Fragments.DFU;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AppCompatActivity;

import com.rustamg.filedialogs.FileDialog;
import com.rustamg.filedialogs.OpenFileDialog;
import com.rustamg.filedialogs.SaveFileDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.IntefaceForReceiver;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.Function.NetDownload.DownloadTask;
import ru.dalbedor.dalbedor_c12.R;

public class Fragment_Dfu extends ClientFragment implements Handler.Callback, Usb.OnUsbChangeListener, View.OnClickListener, FileDialog.OnFileSelectedListener, IntefaceForReceiver {
	/**
	 * Block numbers this receiver accepts through isListenThisBlock; 400 matches the block
	 * requested in onResume.
	 */
	private static final Integer[] listenBlocks = {400};
	public static String  LOG_TAG = "my_log";
	/**
	 * Makes the first button click of this fragment's life wipe the status log once; later clicks
	 * keep appending to it.
	 */
	private boolean clearLog					= true;
	// TextViews
	private TextView ControllerFirmware;
	private TextView ControllerFirmwareDate;
	private TextView WhatsNewVal;
	private TextView TextChooseFile;
	// Buttons
	private Button BtnNetDownload;
	private Button BtnChooseFile;
	private Button BtnDfuFlash;
	// Spinner from JSON parser
	private Spinner NetSpinner;
	private Versions clickedItem;
	// Image STM32 State
	private ImageView stmImage;
	// Confirmation dialog
	private android.app.AlertDialog.Builder ad;
	// Log Text
	private TextView status;
	private String fileNameWithPath = "";
	private Context context;
	private Usb usb;
	/**
	 * Written by onUsbConnected, onStop and the flash task, and polled by both background tasks,
	 * so it must be volatile for the loops to see changes made on other threads.
	 */
	private volatile boolean STMInDFU;
	/**
	 * Set only by a successful Dfu.SetFileName in onFileSelected and reset in onResume, so
	 * flashing needs a file chosen since the last resume.
	 */
	private boolean allowToUpdate = false;
	private Dfu dfu;
	/**
	 * True only while dfu.program() runs; the animation task appends a dot per frame while it is
	 * set, as a progress indicator.
	 */
	private volatile boolean STMInDFUFlash = false;
	private Transmitter tr;
	// Spinner info
	ArrayList<String> spinner = new ArrayList<String>();
	/**
	 * Backs the spinner adapter; it starts with a single placeholder entry that ParseTask replaces
	 * once a list arrives.
	 */
	ArrayList <Versions> versionArray;
	ArrayAdapter <Versions> adapter;

	public Fragment_Dfu() {
	}

	public Fragment_Dfu(Transmitter tr) {
		this.tr = tr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
		this.STMInDFU = false;
		context = getContext();

		ad = new AlertDialog.Builder(context);
		ad.setTitle("Подтвердите");
		ad.setMessage("Платформа будет переведена в режим обновления прошивки, продолжить?");
		// Confirming disables the flash button so a second run cannot start, then asks the
		// controller to enter DFU mode before the flash task starts waiting for the USB device.
		ad.setPositiveButton("<Продолжить>", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BtnDfuFlash.setEnabled(false);
				tr.SendData("SET DFU MODE");
				// Runs on the thread pool rather than the serial default executor, because this
				// task busy-waits for STMInDFU while StmDFUAnimationTask must run at the same
				// time; on the serial executor the animation would queue behind it.
				new StmFlashTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		ad.setNegativeButton("<Отмена>", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {   }
		});
		ad.setCancelable(false);

		versionArray = new ArrayList <>();
		// Index -1 and empty URL and info mark this as a prompt rather than a real version; its
		// toString shows the prompt text in the spinner.
		versionArray.add(new Versions(-1, "Выберите прошивку", "","",""));
		// The same id pair is passed to usb.requestPermission in onStart; Dfu gets its Usb only
		// later, in onUsbConnected.
		dfu = new Dfu(0x483, 0xDF11);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mainView = inflater.inflate(R.layout.fragment_dfu, container, false);

		NetSpinner = (Spinner) mainView.findViewById(R.id.NetSpinner);
		WhatsNewVal = (TextView) mainView.findViewById(R.id.WhatsNewVal);
		TextChooseFile = (TextView) mainView.findViewById(R.id.TextChooseFile);
		ControllerFirmware = (TextView) mainView.findViewById(R.id.ControllerFirmware);
		ControllerFirmwareDate = (TextView) mainView.findViewById(R.id.ControllerFirmwareDate);
		stmImage = (ImageView) mainView.findViewById(R.id.imageSTM);

		// The adapter wraps versionArray directly, so ParseTask must replace or notify the adapter
		// after refilling the list.
		adapter = new ArrayAdapter <>(context, android.R.layout.simple_spinner_item, versionArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		NetSpinner.setAdapter(adapter);

		NetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any selection resets the download button label that chechFrimwares may have
				// changed, and shows the selected version's info text.
				BtnNetDownload.setText("Скачать");
				Object item = NetSpinner.getSelectedItem();
				if (item instanceof Versions) {
					WhatsNewVal.setText(((Versions) item).info);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		BtnNetDownload = (Button) mainView.findViewById(R.id.BtnNetDownload);
		BtnChooseFile = (Button) mainView.findViewById(R.id.BtnChooseFile);
		BtnDfuFlash = (Button) mainView.findViewById(R.id.BtnDfuFlash);
		BtnNetDownload.setOnClickListener(this);
		BtnChooseFile.setOnClickListener(this);
		BtnDfuFlash.setOnClickListener(this);

		status = (TextView) mainView.findViewById(R.id.status);
		status.setMovementMethod(new ScrollingMovementMethod());
		return mainView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onClick(View view) {
		if (clearLog) {status.setText(""); clearLog = false;}
		switch (view.getId()) {
			case R.id.BtnNetDownload:
				// The download target is only remembered here; the actual download starts in
				// onFileSelected once the save dialog returns a path.
				if (isConnectingToInternet()) {
					Object item = NetSpinner.getSelectedItem();
					if (item instanceof Versions) {
						SaveFileDialog dialog = new SaveFileDialog();
						dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
						Bundle args = new Bundle();
						args.putString("extension", ".dfu");
						dialog.setArguments(args);
						// Kept in a field because the save dialog answers asynchronously through
						// onFileSelected, which reads this item's url.
						clickedItem = (Versions) item;
						dialog.show(getChildFragmentManager(), SaveFileDialog.class.getName());
					}
				} else
					Toast.makeText(context,
							"Нет интернет соединения",
							Toast.LENGTH_SHORT).show();
				break;

			case R.id.BtnChooseFile:
				status.setText("");
				OpenFileDialog dialog = new OpenFileDialog();
				dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
				Bundle args = new Bundle();
				args.putString("extension", "dfu");
				dialog.setArguments(args);
				dialog.show(getChildFragmentManager(), OpenFileDialog.class.getName());
				break;

			case R.id.BtnDfuFlash:
				if(this.allowToUpdate) {
					ad.show();
				}
				else {
					Toast.makeText(context,
							"Сначала выберите файл!",
							Toast.LENGTH_SHORT).show();
				}

				break;
			default:   break;
		}
	}

	// Получение данных от платформы
	@Override
	public void getMessage(String key, String value) {
		// A key with exactly two space-separated tokens is treated as a BASEVER reply; for example
		// a second token of 4 sets the firmware text and 7 sets the date, and any other index only
		// turns the icon green.
		String[] arr = key.split(" ");

		// если BASEVER
		if ( arr.length == 2 ) {
			int pointInClass = Integer.parseInt(arr[1]);
			switch (pointInClass) {
				case 4: ControllerFirmware.setText(value); break;
				case 7: ControllerFirmwareDate.setText(value); break;
				default:    break;
			}
			// A reply from the controller means it is running normal firmware, so the icon shows
			// the green state.
			this.stmImage.setImageResource(R.drawable.icon_dfu_green);
		}
	}

	@Override
	public void onResume() { super.onResume();
		// Requiring a fresh file choice after every resume stops a file checked earlier from being
		// flashed without being picked again.
		allowToUpdate = false;
		// Requests block 400; the reply comes back through getMessage because isListenThisBlock
		// accepts 400.
		tr.sendGetMessage("BASEVER", "400", "00");
	}

	@Override
	public void onStart() {    super.onStart();
		// Work with USB
		this.usb = new Usb(context);
		// A new Usb is built on every start because onStop releases the previous one.
		this.usb.setUsbManager((UsbManager) context.getSystemService(Context.USB_SERVICE));
		this.usb.setOnUsbChangeListener(this);
		// Open permission dialog
		context.registerReceiver(this.usb.getmUsbReceiver(), new IntentFilter("com.android.example.USB_PERMISSION"));
		// Open permission dialog when we connect USB from USB
		context.registerReceiver(this.usb.getmUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// Listening for the USB device
		context.registerReceiver(this.usb.getmUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		// Запрашиваем подключение USB
		this.usb.requestPermission(context, 0x483, 0xDF11);
		// проверка прошивок
		chechFrimwares();
	}

	/**
	 * When offline, the download button is relabelled instead of fetching the list, and the
	 * spinner keeps whatever entries it already had.
	 */
	private void chechFrimwares() {
		// читаем страничку
		if(isConnectingToInternet()) {
			new ParseTask().execute();
		} else {
			this.BtnNetDownload.setText("Проверить доступные прошивки");
			Toast.makeText(context, "Отсутствует подключение к интеренту!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStop() {    super.onStop();
		// Clearing STMInDFU ends the animation loop and any flash task still waiting for the
		// device; detaching Usb from Dfu keeps Dfu from using the released connection.
		this.STMInDFU = false;
		this.dfu.setUsb(null);
		this.usb.release();
		// The IllegalArgumentException that unregisterReceiver throws when the receiver is not
		// registered is swallowed here.
		try { context.unregisterReceiver(this.usb.getmUsbReceiver()); } catch (IllegalArgumentException e) {  }
	}

	@Override
	public boolean handleMessage(Message message) {    return false;    }

	@Override
	public void onUsbConnected() {
		String deviceInfo = this.usb.getDeviceInfo(this.usb.getUsbDevice());
		status.setText(deviceInfo);
		// Dfu must get the Usb before STMInDFU becomes true, because the waiting flash task calls
		// dfu.verify as soon as it sees the flag.
		this.dfu.setUsb(this.usb);
		this.STMInDFU = true;
		// Runs until STMInDFU goes false again, alternating the icon colours while the controller
		// stays in DFU mode.
		new StmDFUAnimationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ControllerFirmware.setText("Платформа в режиме обнолвения...");
		ControllerFirmwareDate.setText("Платформа в режиме обнолвения...");
	}

	/**
	 * Class for STM32 Firmware Flash
	 */
	private class StmFlashTask extends AsyncTask<Void, String, String> {
		/**
		 * Used as a count of one-millisecond waits, so 60000 iterations give a timeout of about a
		 * minute.
		 */
		private long timeOutWaitingDfu = 60 * 1000; //wait 60 sec

		// Ждем режим STM32 DFU
		private boolean isDFUDeviceConnected() {
			// Each pass checks the flag and then spins until the clock has moved past startTime
			// plus 1, so one pass takes at least one millisecond.
			for (int i = 0; i < this.timeOutWaitingDfu; i++) {
				if (STMInDFU) return true;
				// busy-wait about 1 ms
				long startTime = System.currentTimeMillis();
				while (startTime + 1 >= System.currentTimeMillis()) { }
			}
			return false;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Ждем режим DFU и проверяем прошивку
				if(isDFUDeviceConnected()) {
					this.publishProgress("Проверка прошивки...\n");
					// Dfu results are strings of the form code:message. For verify, "-1" means
					// failure, "0" means a stop reported with a message, and "1" means flashing
					// can continue; every failure path leaves DFU mode first.
					String[] res = dfu.verify().split(":");
					if (res[0].equals("-1")) {
						dfu.leaveDfuMode();
						STMInDFU = false;
						this.publishProgress("Ошибка проверки прошивки!\n");
						return "Сбой обновления!";
					} else
					if (res[0].equals("0")) {
						dfu.leaveDfuMode();
						STMInDFU = false;
						this.publishProgress(res[1] + "\n");
						return "Обновление остановлено!";
					} else
					if (res[0].equals("1")) {
						this.publishProgress(res[1]);
					}

					// Стираем платформу
					this.publishProgress("Стираем прошивку....\n");
					// If the erase fails, the task returns without calling leaveDfuMode or
					// clearing STMInDFU, unlike the verify failures above.
					res = dfu.massErase().split(":");
					if (res[0].equals("-1")) {
						this.publishProgress(res[1] + "\n");
						return "Сбой обновления!";
					} else
					if (res[0].equals("1")) {
						this.publishProgress(res[1] + "\n");
					}

					// записываем платформу
					this.publishProgress("Загружаем прошивку....");
					// Set before program() so the animation prints dots for the whole write.
					STMInDFUFlash = true;
					res = dfu.program().split(":");
					if (res[0].equals("-1")) {
						STMInDFUFlash = false;
						this.publishProgress(res[1] + "\n");
						return "Сбой обновления!";
					} else
					if (res[0].equals("1")) {
						STMInDFUFlash = false;
						dfu.leaveDfuMode();
						STMInDFU = false;
						this.publishProgress(res[1] + "\n");
						return "Успешное обновление.";
					} else {
						this.publishProgress("Возможно, проблемы при обновлении!\n");
					}

					// Останавливаем
					dfu.leaveDfuMode();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after an exception, after the DFU wait times out, or after an unrecognised
			// program result.
			return "Возможно, проблемы при обновлении!";
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so the status TextView may be touched here but not in
			// doInBackground.
			status.append(values[0]);
		}

		@Override
		protected void onPostExecute(String value) {
			status.append(value + "\n");
			// Re-enables the button that the confirmation dialog disabled, whatever the outcome.
			BtnDfuFlash.setEnabled(true);
			TextChooseFile.setText("Выберите прошивку...");

		}
	}

	/**
	 * Class for loading the list of available firmwares from web-server
	 */
	private class ParseTask extends AsyncTask<Void, Void, String> {
		private HttpURLConnection urlConnection = null;
		private BufferedReader reader = null;
		private String resultJson = "";
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Загрузка");
			progressDialog.setMessage("Проверка доступных обновлений ...");
			progressDialog.setCancelable(true);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				URL url = new URL("http://firmware.example/Software/Version/update.json");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				StringBuffer buffer = new StringBuffer();

				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				resultJson = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (reader != null) reader.close();
				} catch (IOException ignored) {
				}
				if (urlConnection != null) urlConnection.disconnect();
			}
			// Stays "" if the request or the read failed, and onPostExecute then gets a
			// JSONException when it parses it.
			return resultJson;
		}


		@Override
		protected void onPostExecute(String strJson) {
			try {
				super.onPostExecute(strJson);
				// Expects an object with a NewVersion array whose elements each carry Version,
				// URL, Crc32 and Information strings; a missing key throws JSONException and
				// leaves the list unchanged from that point.
				JSONObject dataJsonObj = new JSONObject(strJson);
				// обрабатываем массив из строки JSON
				JSONArray NewVersion = dataJsonObj.getJSONArray("NewVersion");
				// The list is cleared only after the array has been found, so a response without
				// NewVersion keeps the placeholder or the previous list.
				versionArray.clear();

				for (int i = 0; i < NewVersion.length(); i++) {
					JSONObject NewFrimware = NewVersion.getJSONObject(i);
					Versions currVersion = new Versions(i,
							NewFrimware.getString("Version"),
							NewFrimware.getString("URL"),
							NewFrimware.getString("Crc32"),
							NewFrimware.getString("Information")
					);
					versionArray.add(currVersion);
					Log.d(LOG_TAG, "Version: " + currVersion.version);
					Log.d(LOG_TAG, "Crc32: " + currVersion.crc32);
					Log.d(LOG_TAG, "URL: " + currVersion.url);
					Log.d(LOG_TAG, "Information: " + currVersion.info);
				}

				// A new adapter is set so the spinner picks up the refilled versionArray.
				adapter = new ArrayAdapter <>(context, android.R.layout.simple_spinner_item, versionArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				NetSpinner.setAdapter(adapter);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Dismissed in finally so the spinner dialog closes even when parsing fails.
				progressDialog.dismiss();
			}
		}
	}

	// For New Firmwares
	private class Versions {
		private int index;
		private String version;
		private String url;
		private String crc32;
		private String info;

		public Versions(int index, String version, String url, String crc32, String info) {
			this.index = index;
			this.version = version;
			this.url = url;
			this.crc32 = crc32;
			this.info = info;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows each item through toString, so the spinner lists version strings.
			return version;
		}


	}

	@Override
	public void onFileSelected(FileDialog dialog, File file) {
		this.fileNameWithPath = file.getAbsolutePath();
		// The dialog's type decides the action: a save dialog downloads the remembered version's
		// url to the chosen path, and an open dialog loads the file into Dfu for flashing.
		if (dialog instanceof SaveFileDialog) {
			if (!fileNameWithPath.isEmpty() && clickedItem != null) {
				new DownloadTask(context, status, BtnNetDownload, clickedItem.url, fileNameWithPath);
			}

		} else if (dialog instanceof OpenFileDialog) {
			try {
				// A "-1" code blocks flashing; any other code allows it, and the message after the
				// colon is appended to the log.
				String[] res = dfu.SetFileName(this.fileNameWithPath).split(":");
				if (res[0].equals("-1")) this.allowToUpdate = false;
				else this.allowToUpdate = true;
				this.status.append(res[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Shows the chosen file name even when Dfu rejected it.
			TextChooseFile.setText(file.getName());
		}
	}

	private boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
		// Returns false when there is no active network at all, and otherwise reports whether it
		// is connected.
		return (netInfo != null) && netInfo.isConnected();
	}

	@Override
	public boolean isListenThisBlock(int blockNum) {
		boolean contains = false;
		// A linear search is enough here because the array holds a single block number.
		for (int val : listenBlocks) {
			if (val == blockNum) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	// Animation for update controller
	private class StmDFUAnimationTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
			// Each loop takes about 600 ms, with two frames of about 300 ms each, and the loop
			// ends at the first check after STMInDFU becomes false.
			while (STMInDFU) {
				publishProgress(0);
				// busy-wait about 300 ms
				long startTime = System.currentTimeMillis();
				while (startTime + 300 >= System.currentTimeMillis()) { }
				publishProgress(1);
				startTime = System.currentTimeMillis();
				while (startTime + 300 >= System.currentTimeMillis()) { }
			}} catch (Exception e) { }
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			// Frame 1 shows the white icon and frame 0 the red one; this runs on the UI thread
			// through publishProgress.
			if (params[0].equals(1)) stmImage.setImageResource(R.drawable.icon_dfu_white);
			else stmImage.setImageResource(R.drawable.icon_dfu_red);
			if(STMInDFUFlash) status.append(".");
		}

		@Override
		protected void onPostExecute(Void value) {
			// When DFU mode ends, the icon goes back to green and the dot line is closed with a
			// newline.
			stmImage.setImageResource(R.drawable.icon_dfu_green);
			status.append("\n");
		}
	}
}
