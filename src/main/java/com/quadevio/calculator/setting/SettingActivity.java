/*
 * Settings screen for the calculator. It loads saved preferences into check boxes, three choice
 * buttons, a four-page style pager and a color picker, and writes them back only when Save is
 * pressed, then finishes with RESULT_OK. Mode, lucky icon and orientation are held only as the
 * button's visible text and are mapped back to fixed preference values by comparing that text with
 * string resources. A custom icon goes from the album or camera to a temporary PNG, then through
 * the crop activity, whose returned path is kept in customIconPath and copied into the data
 * directory on Save. onCreate must run initViews before setupListeners, because every listener
 * reads fields that initViews assigns.
 */
package com.quadevio.calculator.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.quadevio.calculator.MyApp;
import com.quadevio.calculator.R;
import com.quadevio.calculator.base.BaseFragmentActivity;
import com.quadevio.libs.colorpicker.StanColorPicker;
import com.quadevio.libs.cropimage.CropImageActivity;
import app.log.AppLogger;
import preview.ColorPageFragment;
import app.calculator.support.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Objects;

public class SettingActivity extends BaseFragmentActivity {

  private CheckBox rainbowCheckBox;
  private CheckBox beepCheckBox;
  private CheckBox vibrateCheckBox;
  private CheckBox keepScreenCheckBox;
  private CheckBox keepHistoryCheckBox;
  private CheckBox commaCheckBox;
  private Button modeButton;
  private Button luckyIconButton;
  private Button orientationButton;
  private Button saveButton;
  private TextView buyDonateText;
  private TextView commentsText;
  private TextView mailText;
  private StylePagerAdapter adapter;
  private ViewPager2 viewPager;
  private LinearLayout colorPickerWheelLayout;
  private LinearLayout colorPickerSliderLayout;
  /**
   * Color currently picked. It starts from the saved "color" preference in initViews, the picker
   * listener replaces it, and Save stores it.
   */
  private int color;
  /**
   * Path of the cropped custom icon, set only by the crop result. Save copies it only when a file
   * exists at this path.
   */
  private String customIconPath = "";


  /**
   * Album result: only an OK result that carries data goes on to saveSelectedImage, which copies
   * the image and starts the crop step.
   */
  private final ActivityResultLauncher<Intent> pickImageLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
          this.saveSelectedImage(result.getData());
        }
      });
  /**
   * Camera result: the camera writes to the file given as EXTRA_OUTPUT, so the returned data is
   * not checked and an OK result goes straight to cropping.
   */
  private final ActivityResultLauncher<Intent> captureImageLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
          this.launchCropImage();
        }
      });
  /**
   * Both the album and camera flows end here. A missing "path" extra is ignored, which keeps any
   * earlier custom choice. The button shows the custom label only after a crop succeeds, and Save
   * relies on that label to treat the icon as custom.
   */
  private final ActivityResultLauncher<Intent> cropImageLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
          String path = result.getData().getStringExtra("path"); 
          if (path == null) {
            return;
          }
          this.customIconPath = path;
          luckyIconButton.setText(R.string.spinner_custom);
        }
      });

  /**
   * Returns the installed versionName. It returns the empty string if the package lookup throws.
   * The mail subject uses the result.
   */
  private String getAppVersion() {
    String version = "";

    try {
      PackageManager manager = this.getPackageManager();
      PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
      version = info.versionName;
    } catch (Exception exception) {
    }

    return version;
  }

  /**
   * Copies the picked content URI into a temporary PNG in the temp directory, then opens the crop
   * activity on that file. Any failure is logged and shown as an error toast, and cropping is not
   * started.
   */
  private void saveSelectedImage(Intent data) {
    File tempFile = null;
    try {
      String dirPath = StoragePaths.tempDir(MyApp.getAppContext());
      File dir = new File(dirPath);
      if (!dir.exists()) {
        boolean result = dir.mkdirs();
        if (!result) {
          throw new RuntimeException("dir.mkdirs fail");
        }
      }

      // A .nomedia file tells the media scanner to skip this folder, so temporary images stay out
      // of gallery apps.
      File nomedia = new File(dirPath, ".nomedia");
      if (!nomedia.exists()) {
        boolean success = nomedia.createNewFile();
        if (!success) {
          throw new Exception("Failed to create .nomedia file");
        }
      }

      tempFile = new File(dirPath + "temp.png");

      // requireNonNull throws when the result has no URI; the outer catch turns that into the
      // error toast. try-with-resources closes both streams, even on failure.
      try (InputStream inputStream = getContentResolver().openInputStream(Objects.requireNonNull(data.getData()));
           OutputStream outputStream = new FileOutputStream(tempFile)) {
        byte[] buffer = new byte[4 * 1024];
        int read;
        // If the resolver returns a null stream, the loop does not run and an empty file is handed
        // to the crop step.
        while (inputStream != null && (read = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, read);
        }
      }

      Intent intent = new Intent(this, CropImageActivity.class);
      intent.putExtra("path", tempFile.getAbsolutePath());

      this.cropImageLauncher.launch(intent);
    } catch (Exception exception) {
      AppLogger.logException(tag, exception);
      Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Runs after a camera capture. It sends the temp PNG, which the camera wrote, to the crop
   * activity.
   */
  private void launchCropImage() {

    File file = new File(StoragePaths.tempDir(MyApp.getAppContext()), "temp.png");
    Intent intent = new Intent(this, CropImageActivity.class);
    intent.putExtra("path", file.getAbsolutePath());

    this.cropImageLauncher.launch(intent);
  }


  /**
   * Wires every control to its behaviour. Preview changes apply right away, but nothing is
   * persisted until the Save handler runs.
   */
  private void setupListeners() {
    AppLogger.logEnter(tag);

    // Toggling rainbow only repaints the page being shown; the saved "RAINBOW" value changes only
    // on Save.
    this.rainbowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // getFragmentAt returns null for a position whose fragment the adapter has not created
        // yet, so the null check is required.
        ColorPageFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
          fragment.applySettings(
              rainbowCheckBox.isChecked(),
              color, viewPager.getCurrentItem()
          );
        }
      }
    });
    this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }

      @Override
      public void onPageSelected(int position) {
        super.onPageSelected(position);
        ColorPageFragment fragment = adapter.getFragmentAt(position);
        if (fragment != null) {
          fragment.applySettings(
              rainbowCheckBox.isChecked(),
              color,
              position
          );
        }
      }
    });
    this.modeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

        // The preselected row comes from matching the button text against the string resources. -1
        // leaves no row checked when nothing matches.
        int selected = -1;
        if (modeButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_mode_tradition))) {
          selected = 0;
        } else if (modeButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_mode_formula))) {
          selected = 1;
        }
        builder.setSingleChoiceItems(
            R.array.spinner_mode, selected, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int item) {
                // The chosen array entry becomes the button text. Save compares the text with the
                // spinner_mode_* strings, so the array entries must equal those strings.
                String[] arrays = getResources().getStringArray(R.array.spinner_mode);
                SettingActivity.this.modeButton.setText(arrays[item]);
                dialogInterface.dismiss();
              }
            }
        );
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
      }
    });
    this.luckyIconButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

        // Indices 0 to 4 must follow the order of R.array.spinner_lucky for the current choice to
        // be preselected.
        int selected = -1;
        if (luckyIconButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_lucky_none))) {
          selected = 0;
        } else if (luckyIconButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_lucky_nt50))) {
          selected = 1;
        } else if (luckyIconButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_lucky_good_fortune))) {
          selected = 2;
        } else if (luckyIconButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_lucky_500))) {
          selected = 3;
        } else if (luckyIconButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_custom))) {
          selected = 4;
        }
        builder.setSingleChoiceItems(
            R.array.spinner_lucky, selected, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int item) {
                String[] arrays = getResources().getStringArray(R.array.spinner_lucky);
                // Choosing custom does not change the button text yet. It starts the album or
                // camera flow, and the text changes only when the crop returns a path.
                if (arrays[item].equalsIgnoreCase(
                    getResources().getString(R.string.spinner_custom)
                )) {
                  PackageManager pm = getPackageManager();

                  // On devices without any camera, the second dialog is skipped and the album
                  // picker opens directly.
                  if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    final String[] items = {
                        SettingActivity.this.getString(R.string.album),
                        SettingActivity.this.getString(R.string.camera)
                    };
                    AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
                        .setTitle(SettingActivity.this.getString(R.string.spinner_custom))
                        .setItems(
                            items, new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog, int index) {

                                // Failures in creating the directory or building the intents show
                                // the cant_do toast instead of crashing.
                                try {

                                  File file = new File(
                                      StoragePaths.tempDir(MyApp.getAppContext())
                                  );
                                  // The temp directory must exist before the camera can write the
                                  // capture file into it.
                                  if (!file.exists()) {
                                    boolean result = file.mkdirs();
                                    if (!result) {
                                      throw new RuntimeException("file.mkdirs fail");
                                    }
                                  }

                                  if (items[index].equalsIgnoreCase(
                                      SettingActivity.this.getString(R.string.album)
                                  )) {
                                    Intent select = new Intent(
                                        Intent.ACTION_GET_CONTENT,
                                        null
                                    );
                                    select.setType("image/*");

                                    pickImageLauncher.launch(select);
                                  } else if (items[index].equalsIgnoreCase(
                                      SettingActivity.this.getString(R.string.camera)
                                  )) {
                                    File imageFile = new File(
                                        StoragePaths.tempDir(
                                            MyApp.getAppContext()
                                        ) + "temp.png"
                                    );
                                    Uri imageUri = null;

                                    Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE
                                    );
                                    // Below Android N a plain file URI is passed. From N onward a
                                    // file URI exposed to another app throws, so a FileProvider
                                    // content URI is used. Its authority string must match the
                                    // provider declared in the manifest.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                      imageUri = Uri.fromFile(imageFile);
                                    } else {
                                      imageUri = FileProvider.getUriForFile(
                                          SettingActivity.this,
                                          "com.quadevio.calculator.provider",
                                          imageFile
                                      );
                                    }

                                    // With EXTRA_OUTPUT set, the camera saves the full image to
                                    // this URI, which is why captureImageLauncher ignores the
                                    // result data.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    intent.putExtra(
                                        MediaStore.EXTRA_VIDEO_QUALITY, 1);

                                    captureImageLauncher.launch(intent);
                                  }
                                } catch (Exception exception) {
                                  Toast.makeText(
                                      SettingActivity.this,
                                      SettingActivity.this.getString(R.string.cant_do),
                                      Toast.LENGTH_LONG
                                  ).show();
                                }
                              }
                            }
                        ).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                  } else {
                    Intent select = new Intent(
                        Intent.ACTION_GET_CONTENT,
                        null
                    );
                    select.setType("image/*");

                    pickImageLauncher.launch(select);
                  }
                } else {
                  SettingActivity.this.luckyIconButton.setText(arrays[item]);
                }
                // The first dialog is dismissed in every branch, including when the custom flow
                // has just launched another activity or dialog.
                dialogInterface.dismiss();
              }
            }
        );
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
      }
    });
    this.orientationButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

        // Same text-matching preselection as the other dialogs: 0 portrait, 1 landscape, 2 auto,
        // or -1 for none.
        int selected = -1;
        if (orientationButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_orientation_port))) {
          selected = 0;
        } else if (orientationButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_orientation_land))) {
          selected = 1;
        } else if (orientationButton.getText().toString()
            .equalsIgnoreCase(getResources().getString(R.string.spinner_orientation_auto))) {
          selected = 2;
        }
        builder.setSingleChoiceItems(
            R.array.spinner_orientation, selected, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int item) {
                // Save maps this text back through the spinner_orientation_* strings, so the array
                // entries must match them.
                String[] arrays = getResources().getStringArray(R.array.spinner_orientation);
                orientationButton.setText(arrays[item]);
                dialogInterface.dismiss();
              }
            }
        );
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
      }
    });
    // Writes every setting, each with its own edit().apply(). Button text that matches none of the
    // known labels writes nothing, so the old stored value stays. Leaving the screen without Save
    // keeps all stored values.
    this.saveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        prefs.edit().putInt("color", color).apply();
        // Stores the page index, 0 to 3, which initViews later restores with setCurrentItem.
        prefs.edit().putInt("style", viewPager.getCurrentItem()).apply();

        // Labels are stored as fixed values such as "tradition" and "formula", not as the visible
        // text. This keeps the stored value the same in every language.
        if (SettingActivity.this.modeButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources().getString(R.string.spinner_mode_tradition))) {
          prefs.edit().putString("mode", "tradition").apply();
        } else if (SettingActivity.this.modeButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources().getString(R.string.spinner_mode_formula))) {
          prefs.edit().putString("mode", "formula").apply();
        }

        if (SettingActivity.this.luckyIconButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources().getString(R.string.spinner_lucky_none))) {
          prefs.edit().putString("lucky_icon", "none").apply();
        } else if (SettingActivity.this.luckyIconButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources().getString(R.string.spinner_lucky_nt50))) {
          prefs.edit().putString("lucky_icon", "nt50").apply();
        } else if (SettingActivity.this.luckyIconButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources()
                    .getString(R.string.spinner_lucky_good_fortune))) {
          prefs.edit().putString("lucky_icon", "good_fortune").apply();
        } else if (SettingActivity.this.luckyIconButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources().getString(R.string.spinner_lucky_500))) {
          prefs.edit().putString("lucky_icon", "500").apply();
        } else if (SettingActivity.this.luckyIconButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources().getString(R.string.spinner_custom))) {
          // "custom" is stored even when no cropped file exists. The icon file is written only
          // when the cropped file is present.
          prefs.edit().putString("lucky_icon", "custom").apply();

          File customIcon = new File(SettingActivity.this.customIconPath);
          if (customIcon.exists()) {
            try {
              File file = new File(
                  StoragePaths.dataDir(MyApp.getAppContext())
              );
              if (!file.exists()) {
                boolean result = file.mkdirs();
                if (!result) {
                  throw new RuntimeException("file.mkdirs fail");
                }
              }
              // The icon goes to a fixed name, so each Save with a custom icon overwrites the
              // previous one.
              File iconFile = new File(
                  StoragePaths.dataDir(MyApp.getAppContext()) +
                      "icon.png"
              );

              // Plain 1 KB copy loop that stops when read returns zero or -1.
              InputStream in = new FileInputStream(SettingActivity.this.customIconPath);
              OutputStream out = new FileOutputStream(iconFile);
              byte[] buf = new byte[1024];
              int len;
              while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
              }
              in.close();
              out.close();
            } catch (Exception exception) {
              Toast.makeText(
                  SettingActivity.this,
                  SettingActivity.this.getString(R.string.cant_do),
                  Toast.LENGTH_LONG
              ).show();
            }
            // The cropped temporary file is not deleted now; it is only marked for deletion when
            // the VM exits.
            customIcon.deleteOnExit();
          }
        }

        if (SettingActivity.this.orientationButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources()
                    .getString(R.string.spinner_orientation_port))) {
          prefs.edit().putString("orientation", "port").apply();
        } else if (SettingActivity.this.orientationButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources()
                    .getString(R.string.spinner_orientation_land))) {
          prefs.edit().putString("orientation", "land").apply();
        } else if (SettingActivity.this.orientationButton.getText().toString()
            .equalsIgnoreCase(
                SettingActivity.this.getResources()
                    .getString(R.string.spinner_orientation_auto))) {
          prefs.edit().putString("orientation", "auto").apply();
        }

        // Check box states are stored under the same keys that initViews reads back.
        prefs.edit().putBoolean("RAINBOW", rainbowCheckBox.isChecked()).apply();
        prefs.edit().putBoolean("BEEP", beepCheckBox.isChecked()).apply();
        prefs.edit().putBoolean("VIBRATE", vibrateCheckBox.isChecked()).apply();
        prefs.edit().putBoolean("keep_screen", keepScreenCheckBox.isChecked()).apply();
        prefs.edit().putBoolean("keep_history", keepHistoryCheckBox.isChecked()).apply();
        prefs.edit().putBoolean("comma", commaCheckBox.isChecked()).apply();
        // RESULT_OK tells the caller that preferences were written and should be read again.
        SettingActivity.this.setResult(Activity.RESULT_OK);
        SettingActivity.this.finish();
      }
    });
    // initViews hides this view (GONE), so this handler runs only if the view is made visible
    // again.
    this.buyDonateText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        Uri uri = Uri.parse("market://details?id=com.quadevio.calculatorpro");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        SettingActivity.this.startActivity(goToMarket);
      }
    });
    // Also hidden in initViews. It opens the store details page through a market URI.
    this.commentsText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        Uri uri = Uri.parse("market://details?id=com.quadevio.calculator");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        SettingActivity.this.startActivity(goToMarket);
      }
    });
    this.mailText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        // ACTION_SEND with type message/rfc822 limits the chooser to apps that handle email.
        Intent email = new Intent(Intent.ACTION_SEND);
        String mail = "feedback@mail.example";
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ mail });

        String version = SettingActivity.this.getAppVersion();
        // The subject fills R.string.mail_subject with the app name and version joined with no
        // separator. An empty version leaves just the app name.
        String title =
            SettingActivity.this.getString(
                R.string.mail_subject,
                SettingActivity.this.getString(R.string.app_name) + version
            );

        email.putExtra(Intent.EXTRA_SUBJECT, title);
        email.setType("message/rfc822");
        SettingActivity.this.startActivity(Intent.createChooser(email, "Choose Email Client"));
      }
    });
    // The picker is built from the two layouts that initViews finds and starts from the saved
    // color. Its default must stay equal to the one in initViews. No reference to it is kept; its
    // listener updates the color field and repaints the current page.
    new StanColorPicker(
        this.colorPickerWheelLayout,
        this.colorPickerSliderLayout, this.getApplicationContext(), prefs.getInt(
        "color",
        -14774017
    ), new StanColorPicker.ColorListener() {

      @Override
      public void onColorChanged(Integer color) {
        SettingActivity.this.color = color;
        ColorPageFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
          fragment.applySettings(
              rainbowCheckBox.isChecked(),
              SettingActivity.this.color, viewPager.getCurrentItem()
          );
        }
      }
    }
    );
  }

  /**
   * Inflates the layout, sets up the style pager, and loads each saved preference into its
   * control. Stored values that match no branch leave the control with the text from the layout.
   */
  private void initViews() {
    AppLogger.logEnter(tag);
    //style & style pager
    this.setContentView(R.layout.setting);
    //select style view
    this.adapter = new StylePagerAdapter(this);
    this.viewPager = findViewById(R.id.container);
    this.viewPager.setAdapter(this.adapter);
    // Restores the saved style page without a scroll animation, so the pager opens on that page.
    this.viewPager.setCurrentItem(prefs.getInt("style", 0), false);
    TabLayout tabLayout = findViewById(R.id.tabDots);
    // attach links the dot tabs to the pager, one tab per page.
    new TabLayoutMediator(
        tabLayout,
        this.viewPager,
        (tab, position) -> configureTab(tab, position)
    ).attach();


    //mode view
    this.modeButton = findViewById(R.id.buttonMode);
    //lucky icon view
    this.luckyIconButton = findViewById(R.id.buttonLuckyIcon);
    //orientation view
    this.orientationButton = findViewById(R.id.buttonOrientation);

    String[] modeArrays = this.getResources().getStringArray(R.array.spinner_mode);
    // The defaults "tradition", "none" and "port" give the first array entry on a fresh install.
    String mode = prefs.getString("mode", "tradition");
    if (mode.equalsIgnoreCase("tradition")) {
      this.modeButton.setText(modeArrays[0]);
    } else if (mode.equalsIgnoreCase("formula")) {
      this.modeButton.setText(modeArrays[1]);
    }

    String[] luckyArrays = this.getResources().getStringArray(R.array.spinner_lucky);
    String lucky = prefs.getString("lucky_icon", "none");
    if (lucky.equalsIgnoreCase("none")) {
      this.luckyIconButton.setText(luckyArrays[0]);
    } else if (lucky.equalsIgnoreCase("nt50")) {
      this.luckyIconButton.setText(luckyArrays[1]);
    } else if (lucky.equalsIgnoreCase("good_fortune")) {
      this.luckyIconButton.setText(luckyArrays[2]);
    } else if (lucky.equalsIgnoreCase("500")) {
      this.luckyIconButton.setText(luckyArrays[3]);
    } else if (lucky.equalsIgnoreCase("custom")) {
      this.luckyIconButton.setText(luckyArrays[4]);
    }

    String[] arrays = this.getResources().getStringArray(R.array.spinner_orientation);
    String orientation = prefs.getString("orientation", "port");
    if (orientation.equalsIgnoreCase("port")) {
      this.orientationButton.setText(arrays[0]);
    } else if (orientation.equalsIgnoreCase("land")) {
      this.orientationButton.setText(arrays[1]);
    } else if (orientation.equalsIgnoreCase("auto")) {
      this.orientationButton.setText(arrays[2]);
    }

    //rainbow check view
    this.rainbowCheckBox = findViewById(R.id.checkBoxRainbow);
    //beep check view
    this.beepCheckBox = findViewById(R.id.checkBoxBeep);
    //vibrate check view
    this.vibrateCheckBox = findViewById(R.id.checkBoxVibrate);
    //screen keep on check view
    this.keepScreenCheckBox = findViewById(R.id.checkBoxKeepScreen);
    //keep history check view
    this.keepHistoryCheckBox = findViewById(R.id.checkBoxKeepHistory);
    //comma check view
    this.commaCheckBox = findViewById(R.id.checkBoxComma);

    this.saveButton = findViewById(R.id.buttonSave);
    //buy donate
    this.buyDonateText = findViewById(R.id.buttonBuyDonate);
    //comments
    this.commentsText = findViewById(R.id.buttonComments);
    //mail
    this.mailText = findViewById(R.id.buttonMail);

    // The saved color is copied into the field and into ColorPageFragment's static fields, so
    // every page has a color and rainbow state before any value is pushed to it.
    SettingActivity.this.color = prefs.getInt("color", -14774017);
    ColorPageFragment.color = SettingActivity.this.color;
    ColorPageFragment.rainbow = prefs.getBoolean("RAINBOW", false);
    Drawable background = new ColorDrawable(Color.BLACK);
    // 130 of 255 gives a half-transparent black backing behind the rainbow check box.
    background.setAlpha(130);

    this.rainbowCheckBox.setBackground(background);
    this.rainbowCheckBox.setChecked(prefs.getBoolean("RAINBOW", false));
    this.beepCheckBox.setChecked(prefs.getBoolean("BEEP", false));
    this.vibrateCheckBox.setChecked(prefs.getBoolean("VIBRATE", false));
    this.keepScreenCheckBox.setChecked(prefs.getBoolean("keep_screen", false));
    // keep_history and comma default to true, unlike the other check boxes, which default to
    // false.
    this.keepHistoryCheckBox.setChecked(prefs.getBoolean("keep_history", true));
    this.commaCheckBox.setChecked(prefs.getBoolean("comma", true));
    this.buyDonateText.setVisibility(View.GONE);
    this.commentsText.setVisibility(View.GONE);

    // These layouts must be found here, because setupListeners hands them to the color picker.
    this.colorPickerWheelLayout = findViewById(R.id.linearLayoutColorPickerWheel);
    this.colorPickerSliderLayout = findViewById(R.id.linearLayoutColorPickerSlider);

    AdView adView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);// Starts loading the ad in the background.
  }

  /**
   * Leaves each tab unchanged, so the tabs appear as plain dots.
   */
  private static void configureTab(TabLayout.Tab tab, int position) {
    // No custom UI needed for plain dots
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.backKeyIntercepted = false;
    this.initViews();
    this.setupListeners();
  }


  /**
   * Pager adapter with four style pages. It keeps each created fragment in a map keyed by
   * position, so the activity can push color and rainbow changes to the page being shown.
   */
  public class StylePagerAdapter extends FragmentStateAdapter {

    private final HashMap fragments = new HashMap();

    public StylePagerAdapter(FragmentActivity fragmentActivity) {
      super(fragmentActivity);
    }

    @Override
    public int getItemCount() {
      // Fixed at four pages, so the stored "style" index ranges from 0 to 3.
      return 4;
    }

    @Override
    public Fragment createFragment(int position) {
      ColorPageFragment fragment = ColorPageFragment.newInstance(position);
      // The map is filled only when the pager asks for a page. Positions never created stay
      // absent, and getFragmentAt returns null for them.
      fragments.put(position, fragment);
      return fragment;
    }

    public ColorPageFragment getFragmentAt(int position) {
      return (ColorPageFragment) fragments.get(position);
    }
  }
}
