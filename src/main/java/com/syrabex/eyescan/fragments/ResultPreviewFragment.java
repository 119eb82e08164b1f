/*
 * Displays a captured scan, collects the person's name and an optional date of birth, and then
 * runs the analysis and stores its result. The create method packs the image bytes, the scan time
 * and the diameter into the arguments, and onCreateView reads them back. The analyse button checks
 * the name and starts an Analyzer with the diameter. Its completion callback creates an archive
 * password, writes a scaled JPEG and a thumbnail into a zip protected by that password, saves a
 * ScanInfo to the database and opens ResultsActivity with the new row id. Dates are picked in the
 * nested DatePickerFragment, which finds this fragment through its target.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.syrabex.eyescan.EyeScanActivity;
import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.scan_analysis.Analyzer;
import com.syrabex.eyescan.utils.PasswordGenerator;
import com.syrabex.eyescan.utils.Zipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A fragment had a role to display result of scan
 * and allow user to review them and fill additional information.
 * Also it has main initializing point for analyse.
 */
public class ResultPreviewFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach. The analysis callback, savePicture and getFile all
     * go through it.
     */
    private EyeScanActivity mActivity;
    private static final String SCAN_IMG_ARG = "scan_result";
    private static final String SCAN_TIME_ARG = "time_of_scan";
    private static final String DIAMETER_ARG = "diameter";
    /**
     * Target pixel height of the stored JPEG. Pictures are scaled up or down to match it.
     */
    private static final float PICTURE_DESIRED_HEIGHT = 1024f;
    /**
     * JPEG quality on the 0–100 scale that Bitmap.compress takes.
     */
    private static final int COMPRESSION = 75;
    /**
     * Subfolder created under the app's external files directory.
     */
    private static final String APP_FILE_DIR = "EyeScan";
    private Toolbar mToolbar;
    private Bitmap mScan;
    private Date mScanDateTime;
    private double mDiameter;
    /**
     * Stays null until the user picks a date, and is passed to ScanInfo that way.
     */
    private String mDateOfBirth;
    private EditText mName;
    private TextView mDateOfBirthView;


    /**
     * The values go into an arguments Bundle rather than fields, so the framework can restore them
     * when it recreates the fragment.
     */
    public static ResultPreviewFragment create(byte[] scanResult, Date timeOfScan, double diameter) {

        Bundle args = new Bundle();
        args.putByteArray(SCAN_IMG_ARG, scanResult);
        args.putSerializable(SCAN_TIME_ARG, timeOfScan);
        args.putDouble(DIAMETER_ARG, diameter);

        ResultPreviewFragment fragment = new ResultPreviewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (EyeScanActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bytes are decoded again each time the view is rebuilt. If BitmapFactory cannot
        // decode them, mScan is null and the image view stays empty.
        if (getArguments() != null) {
            byte[] scanBytes = getArguments().getByteArray(SCAN_IMG_ARG);

            if (scanBytes != null) {
                mScan = BitmapFactory.decodeByteArray(scanBytes, 0, scanBytes.length);
            }

            mScanDateTime = (Date) getArguments().getSerializable(SCAN_TIME_ARG);
            // getDouble gives 0.0 when the key is absent.
            mDiameter = getArguments().getDouble(DIAMETER_ARG);
        }

        View fragmentView = inflater.inflate(R.layout.fragment_result_preview, container, false);
        mToolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);

        setUpToolbar();

        ImageView scanImage = (ImageView) fragmentView.findViewById(R.id.scan_result_img);
        scanImage.setImageBitmap(mScan);

        mName = (EditText) fragmentView.findViewById(R.id.full_name);
        mDateOfBirthView = (TextView) fragmentView.findViewById(R.id.date_of_birth);
        View dateBlock = fragmentView.findViewById(R.id.date_block);
        dateBlock.setOnClickListener(this);

        Button analyseButton = (Button) fragmentView.findViewById(R.id.analyse_button);
        analyseButton.setOnClickListener(this);

        return fragmentView;
    }

    private void setUpToolbar() {
        mToolbar.setTitle(R.string.scan_result);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow undoes the last fragment transaction.
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.date_block :
                showDatePicker();
                break;
            case R.id.analyse_button :
                String name = mName.getText().toString();

                // An empty or whitespace-only name is rejected: "   " matches \s+ and shows the
                // message, while " Ann " passes.
                if (name.isEmpty() || name.matches("\\s+")) {
                    Toast.makeText(mActivity, R.string.obligatory_name_message,
                            Toast.LENGTH_SHORT).show();
                    break;
                }

                initAnalysis(name);
                break;
        }
    }

    /**
     * Kept as a field so the nested DatePickerFragment can reach it by casting its target
     * fragment.
     */
    private DatePickerDialog.OnDateSetListener mDatePickerListener
            = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            // The month is zero-based, as the picker delivers it. The time of day stays at the
            // current time, but only the date formatted by ScanInfo.DATE_FORMAT is kept.
            calendar.set(year, month, day);
            mDateOfBirth = ScanInfo.DATE_FORMAT.format(calendar.getTime());
            mDateOfBirthView.setText(mDateOfBirth);
        }
    };

    private void showDatePicker() {
        DialogFragment datePicker = new DatePickerFragment();
        // The picker reaches this fragment's listener through its target, which a recreation keeps.
        datePicker.setTargetFragment(this, 0);
        // The dialog is shown under this fragment's own tag.
        datePicker.show(getFragmentManager(), getTag());
    }

    /**
     * Public and static, so the framework can recreate it, e.g. after a rotation.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The target set in showDatePicker must be a ResultPreviewFragment, or this cast
            // throws.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    ((ResultPreviewFragment) getTargetFragment()).mDatePickerListener,
                    year, month, day);
            // Limits the picker to today or earlier, so no future birth date can be chosen.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            return dialog;
        }
    }

    private void initAnalysis(final String name) {
        // The dialog cannot be cancelled, which blocks input until the completion callback
        // dismisses it.
        final ProgressDialog progress = new ProgressDialog(mActivity);
        progress.setMessage(getString(R.string.analysing));
        progress.setCancelable(false);
        progress.show();

        // Subclasses Analyzer only to act on completion. The base handling runs first, then the
        // result is stored.
        Analyzer analyzer = new Analyzer(mDiameter) {

            @Override
            public void onAnalysisCompleted(Result result, double diameter) {
                super.onAnalysisCompleted(result, diameter);

                // Null if the generator threw. That null is then passed on to savePicture and to
                // ScanInfo.
                String archivePassword = generatePassword();
                File file = savePicture(mScan, archivePassword);
                // Stays empty when savePicture returns null, so the record is saved without an
                // archive path.
                String resultDataPath = "";

                // we save only zipped files
                if (file != null) {
                    resultDataPath = file.getPath();
                }

                ScanInfo scan = new ScanInfo(resultDataPath, archivePassword, result, name,
                        mDateOfBirth, mScanDateTime);
                // The returned row id reaches ResultsActivity as the "result_id" extra.
                long dbId = scan.saveToDatabase(mActivity);

                Intent intent = new Intent(mActivity, ResultsActivity.class);
                intent.putExtra("result_id", dbId);

                // Started from the activity, so the activity, not this fragment, receives the
                // RESULTS_REQUEST result.
                mActivity.startActivityForResult(intent, EyeScanActivity.RESULTS_REQUEST);
                progress.dismiss();
                Log.d(getClass().getName(), Double.toString(diameter));
            }
        };

        analyzer.analyse();
    }

    /**
     * Returns null instead of throwing when the generator raises GeneralSecurityException.
     */
    private String generatePassword() {
        String archivePassword = null;

        try {
            PasswordGenerator pg = new PasswordGenerator();
            archivePassword = pg.generatePassword();
        } catch (GeneralSecurityException e) {
            Log.e(getClass().getName(), e.getMessage());
        }

        return archivePassword;
    }


    /**
     * Writes a JPEG scaled to a height of 1024, then zips it together with a thumbnail under the
     * given password, then deletes the plain JPEG. Returns null when either file path is
     * unavailable, zipping fails or any step throws.
     */
    private File savePicture(Bitmap picture, String password) {
        // Both file names share this timestamp, with second resolution, so the JPEG and the zip
        // have the same base name.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        String picturePath = "eyescan_" + timeStamp + ".jpg";
        String zipPath = "eyescan_" + timeStamp + ".zip";

        File imgFile = getFile(picturePath);
        File zipFile = getFile(zipPath);

        if (imgFile != null && zipFile != null) {
            boolean savedToZip = false;
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(imgFile);
                // The ratio makes the height 1024: a 3000×2048 picture scales by 0.5 to 1500×1024,
                // and a 512-high one scales by 2.
                float scale = PICTURE_DESIRED_HEIGHT / picture.getHeight();

                Bitmap bmpCompressed = Bitmap.createScaledBitmap(picture,
                        Math.round(picture.getWidth() * scale) ,
                        Math.round(picture.getHeight() * scale), true);

                bmpCompressed.compress(Bitmap.CompressFormat.JPEG, COMPRESSION, fileOut);

                // createScaledBitmap can hand back the source itself when the size is unchanged.
                // Only a separate copy is recycled, so the source stays usable for the thumbnail.
                if (!picture.equals(bmpCompressed)) {
                    bmpCompressed.recycle();
                }

                // generate bitmap for zip archive (thumbnail)

                float heightResult = getResources().getDimension(R.dimen.thumb_result_height);
                float widthResult = getResources().getDimension(R.dimen.thumb_result_width);
                // Taking the larger ratio makes the thumbnail cover both target sides. For
                // example, a 200×100 thumbnail from a 1000×1000 picture gives max(0.1, 0.2) = 0.2,
                // which yields 200×200.
                float scSize = Math.max(heightResult / picture.getHeight(),
                        widthResult / picture.getWidth());

                Bitmap bmpForZip = Bitmap.createScaledBitmap(picture,
                        Math.round(picture.getWidth() * scSize),
                        Math.round(picture.getHeight() * scSize), true);

                savedToZip = Zipper.zipWithPassword(imgFile, bmpForZip, zipFile, password);

                if (!picture.equals(bmpForZip)) {
                    bmpForZip.recycle();
                }

                // The plain JPEG goes either way; without its archive there is no file to store.
                imgFile.delete();
                if (!savedToZip) {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            return null;
        }

        return zipFile;
    }

    private File getFile(String imgName) {
        File file = null;
        if (Environment.getExternalStorageState() != null) {
            File mediaStorageDir = new File(mActivity.getApplicationContext()
                    .getExternalFilesDir(null), APP_FILE_DIR);

            // Creates the folder when it is missing. If creation fails, this method returns null
            // and savePicture returns null as well.
            if (!mediaStorageDir.exists() &&! mediaStorageDir.mkdirs()){
                Log.d("Scan capture", "Failed to create directory.");
            } else {

                file = new File(mediaStorageDir.getPath() + File.separator + imgName);
            }
        }

        return file;
    }
}
