/*
 * Collects a visitor request (the visitor's name, whether it is a delivery and whether to meet in
 * the lobby) and sends it through SubmitVisitorCall. Only the name decides whether the submit menu
 * item is enabled. The delivery box and the lobby choice are read only when the request is built.
 * Submitting clears focus, hides the keyboard and shows a progress bar until the callback's
 * success or failure path runs.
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
import android.widget.RadioGroup;

import com.garberen.android.Application;
import com.garberen.android.api.RequestCallback;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.requests.SubmitVisitorCall;
import com.garberen.android.model.VisitorRequest;
import com.garberen.android.ui.home.myunit.HomeScreenActivity;
import com.garberen.android.ui.views.TopProgressIndicator;
import com.garberen.android.util.BrandedActivity;
import com.garberen.onelakeplace.R;

import org.json.JSONObject;

public class NewVisitorActivity extends BrandedActivity {

  private EditText nameEdit;
  private RadioGroup meetInLobbyRadioGroup;
  private CheckBox deliveryCheckbox;
  private View coordinatorLayout;
  private TopProgressIndicator progress;
  /**
   * Null until onCreateOptionsMenu runs, so setSubmitEnabled checks it before use.
   */
  private Menu menu;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_visitors);
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    coordinatorLayout = findViewById(R.id.coordinator_layout);

    nameEdit = findViewById(R.id.name_edittext);
    deliveryCheckbox = findViewById(R.id.delivery_checkbox);
    meetInLobbyRadioGroup = findViewById(R.id.meet_in_lobby_radio_group);

    progress = new TopProgressIndicator(this);
    // Uses the same 80-unit top offset as the other request screen.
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
      // Up goes to the home screen and finishes this activity instead of returning to the previous
      // one.
      case android.R.id.home:
        startActivity(HomeScreenActivity.createIntent(this));
        finish();
        return true;
      case R.id.action_submit:
        View view = getCurrentFocus();
        if (view != null) {
          // Focus is cleared as well as the keyboard hidden, so no field is left focused while the
          // request is sent.
          view.clearFocus();
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          }
        }
        submitRequest();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void setSubmitEnabled(boolean enabled) {
    if (menu != null) {
      menu.findItem(R.id.action_submit).setEnabled(enabled);
    }
  }

  private boolean isNameEntered() {
    // Because getName trims, a name made only of spaces counts as not entered.
    return !TextUtils.isEmpty(getName());
  }

  private String getName() {
    return nameEdit.getText().toString().trim();
  }

  private VisitorRequest buildRequest() {
    return new VisitorRequest(
        getName(),
        isDelivery(),
        isMeetInLobby()
    );
  }

  private boolean isDelivery() {
    return deliveryCheckbox.isChecked();
  }

  private boolean isMeetInLobby() {
    // True only when the checked button is the meet_in_lobby one. If no button is checked, the
    // group reports -1 and the result is false.
    return meetInLobbyRadioGroup.getCheckedRadioButtonId() == R.id.meet_in_lobby;
  }

  private void setupListeners() {
    View deliveryText = findViewById(R.id.delivery_text);
    if (deliveryText != null) {
      // A tap on the label goes through performClick, so it toggles the checkbox as a direct tap
      // would.
      deliveryText.setOnClickListener(v -> deliveryCheckbox.performClick());
    }

    nameEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        // Recomputed after every edit, which covers both typing a name and clearing it back to
        // empty.
        setSubmitEnabled(isNameEntered());
      }
    });
  }

  @Override public String getScreenName() {
    return "Create Visitor";
  }

  private void submitRequest() {
    progress.show();
    // Submit is disabled before sending, so repeated taps cannot send the same visitor twice.
    setSubmitEnabled(false);
    new SubmitVisitorCall(buildRequest(), new RequestCallback(coordinatorLayout,
        R.string.error_submitting_visitor_request) {
      // Success hides the progress bar and shows a confirmation, but does not re-enable submit or
      // close the screen.
      @Override public void onSuccess(JSONObject response) {
        progress.hide();
        Application.showMessage(NewVisitorActivity.this,
            R.string.msg_visitor_request_submitted);
      }

      @Override public void onFailure(Integer code, String message, ApiRequest request,
          JSONObject response) {
        // The base callback handles the error first, then the progress bar is hidden and submit is
        // enabled again for a retry.
        super.onFailure(code, message, request, response);
        progress.hide();
        setSubmitEnabled(true);
      }
    }).send();
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, NewVisitorActivity.class);
  }

}
