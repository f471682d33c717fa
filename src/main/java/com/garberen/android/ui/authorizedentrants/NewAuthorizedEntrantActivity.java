/*
 * Collects an authorized-entrant request (name, company, entry dates, an expiration date and
 * acceptance of the terms) and posts it through SubmitAuthorizedEntrantCall. onCreate binds the
 * views, limits the date picker and attaches listeners. Each text edit and each checkbox toggle
 * re-runs isFormValid to enable or disable the submit menu item. Submitting hides the keyboard,
 * builds the request from the current field values and shows a progress bar until the callback
 * answers.
 */
package com.garberen.android.ui.authorizedentrants;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garberen.android.Application;
import com.garberen.android.api.RequestCallback;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.requests.SubmitAuthorizedEntrantCall;
import com.garberen.android.model.AuthorizedEntrantRequest;
import com.garberen.android.ui.home.myunit.HomeScreenActivity;
import com.garberen.android.ui.views.DatePickerView;
import com.garberen.android.ui.views.TopProgressIndicator;
import com.garberen.android.util.BrandedActivity;
import com.garberen.onelakeplace.R;

import java.util.Calendar;

import org.threeten.bp.LocalDate;

import org.json.JSONObject;

public class NewAuthorizedEntrantActivity extends BrandedActivity {

  private DatePickerView datePicker;
  private EditText nameEdit;
  private EditText companyEdit;
  private EditText entryDatesEdit;
  private CheckBox termsCheckbox;
  private View coordinatorLayout;
  private TopProgressIndicator progress;
  /**
   * Set only in onCreateOptionsMenu and null until the menu is created, so every use of it must
   * check for null first.
   */
  private Menu menu;
  private ScrollView scrollView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_authorized_entrant);
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    coordinatorLayout = findViewById(R.id.coordinator_layout);

    scrollView = findViewById(R.id.scroll_view);
    nameEdit = findViewById(R.id.name_edittext);
    companyEdit = findViewById(R.id.company_edittext);
    entryDatesEdit = findViewById(R.id.entry_dates_edittext);
    termsCheckbox = findViewById(R.id.terms_and_conditions_checkbox);
    datePicker = findViewById(R.id.newAuthorizedEntrantExpirationDate);
    // The expiration date starts at tomorrow and may run to one year after tomorrow, so today can
    // never be chosen.
    LocalDate tomorrow = LocalDate.now().plusDays(1L);
    datePicker.setCurrentDate(tomorrow);
    datePicker.setDateRange(tomorrow,tomorrow.plusYears(1L));

    progress = new TopProgressIndicator(this);
    // Pushes the progress bar 80 units down from the top of the window.
    progress.setTopOffset(80);

    setupListeners();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    this.menu = menu;
    getMenuInflater().inflate(R.menu.menu_submit, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Up starts the home screen and finishes this activity, so nothing typed into the form is
      // kept.
      case android.R.id.home:
        startActivity(HomeScreenActivity.createIntent(this));
        finish();
        return true;
      case R.id.action_submit:
        // The keyboard is closed before the network call starts, so it does not cover the progress
        // bar or the result message.
        hideKeyboard();
        submitRequest();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private boolean isTermsChecked() {
    return termsCheckbox.isChecked();
  }

  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * Guarded because listeners can fire before onCreateOptionsMenu has stored the menu, and then
   * the call does nothing.
   */
  private void setSubmitEnabled(boolean enabled) {
    if (menu != null) {
      menu.findItem(R.id.action_submit).setEnabled(enabled);
    }
  }

  /**
   * Every getter trims its field, so a field holding only spaces counts as empty and keeps submit
   * disabled.
   */
  private boolean isFormValid() {
    return !TextUtils.isEmpty(getName())
        && !TextUtils.isEmpty(getCompany())
        && !TextUtils.isEmpty(getEntryDates())
        && isTermsChecked();
  }

  private String getCompany() {
    return companyEdit.getText().toString().trim();
  }

  private String getEntryDates() {
    return entryDatesEdit.getText().toString().trim();
  }

  private String getName() {
    return nameEdit.getText().toString().trim();
  }

  private AuthorizedEntrantRequest buildRequest() {
    LocalDate date = datePicker.getCurrentDate();
    // Calendar.getInstance starts at the current moment, and set changes only year, month and day,
    // so the sent Calendar keeps the time of day at which the request was built.
    Calendar calendar= Calendar.getInstance();
    // Calendar months are zero-based
    calendar.set(date.getYear(),date.getMonthValue()-1,date.getDayOfMonth());
    return new AuthorizedEntrantRequest(
      getName(),
      getCompany(),
      getEntryDates(),
      calendar,
      isTermsChecked()
    );
  }

  private void showTermsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The terms text comes from the app's settings, not from a string resource, and is shown in a
    // scrollable dialog that has only a close button.
    String terms = Application.getContainer().getSettings().getTermsAndConditions();
    ScrollView view = (ScrollView) View.inflate(this, R.layout.terms_and_conditions, null);
    TextView textView = view.findViewById(R.id.terms_and_conditions_text);
    textView.setText(terms);
    builder.setView(view);
    builder.setNegativeButton(getString(R.string.close), (dialog, which) -> dialog.dismiss());
    builder.show();
  }

  private void setupListeners() {
    TextWatcher textWatcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      // One watcher is shared by all three text fields, so an edit in any of them re-checks the
      // whole form.
      @Override public void afterTextChanged(Editable s) {
        setSubmitEnabled(isFormValid());
      }
    };
    nameEdit.addTextChangedListener(textWatcher);
    companyEdit.addTextChangedListener(textWatcher);
    entryDatesEdit.addTextChangedListener(textWatcher);

    // When the entry-dates field gains focus, the scroll view jumps to the bottom so the field and
    // the controls below it come into view.
    entryDatesEdit.setOnFocusChangeListener((view, hasFocus) -> {
      if (hasFocus) {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
      }
    });

    // Ticking or unticking the terms also closes the keyboard, then sets submit to the form's
    // current validity.
    termsCheckbox.setOnCheckedChangeListener((view, isChecked) -> {
      hideKeyboard();
      if (isFormValid()) {
        setSubmitEnabled(true);
      } else {
        setSubmitEnabled(false);
      }
    });

    View termsLink = findViewById(R.id.view_terms_and_conditions_link);
    if (termsLink != null) {
      termsLink.setOnClickListener(v -> {
        showTermsDialog();
      });
    }
  }

  @Override public String getScreenName() {
    return "Create Authorized Entrant";
  }

  private void submitRequest() {
    progress.show();
    // Submit stays disabled while the call is in flight, so a second tap cannot send a duplicate
    // request.
    setSubmitEnabled(false);
    new SubmitAuthorizedEntrantCall(buildRequest(), new RequestCallback(coordinatorLayout,
        R.string.error_submitting_authorized_entrant_request) {
      // On success submit is not re-enabled and the activity stays open, so the same form cannot
      // be sent again from here.
      @Override public void onSuccess(JSONObject response) {
        progress.hide();
        Application.showMessage(NewAuthorizedEntrantActivity.this,
            R.string.msg_authorized_entrant_request_submitted);
      }

      @Override public void onFailure(Integer code, String message, ApiRequest request,
          JSONObject response) {
        // The base callback runs first with the error details and the string resource given above,
        // then the progress bar is hidden and submit is enabled again so the user can retry.
        super.onFailure(code, message, request, response);
        progress.hide();
        setSubmitEnabled(true);
      }
    }).send();
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, NewAuthorizedEntrantActivity.class);
  }

}
