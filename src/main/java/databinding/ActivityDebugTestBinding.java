/*
 * Inflates or binds the debug test screen's layout and hands back typed references to its
 * controls. inflate creates the view tree and passes its root to bind. bind looks up each required
 * child view by id and, only when every one is found, builds an instance through the private
 * constructor. A missing id ends binding with a NullPointerException that names the view, and a
 * root that is not a ScrollView fails the cast. All fields are final and set once, so a binding
 * never changes after it is built.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

/**
 * Binding for R.layout.activity_debug_test (DebugTestActivity): a ScrollView root holding the
 * debug controls.
 */
public final class ActivityDebugTestBinding implements ViewBinding {
  /**
   * Returned by getRoot. This is the layout root that bind received, not the parent it may have
   * been added to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvSignatureType;

  /**
   * findChildViewById is generic and casts to the local's type. A view of another class under this
   * id would fail that cast instead of giving null.
   */
  @NonNull
  public final EditText etMemorySize;

  @NonNull
  public final Button btnAddMemory;

  @NonNull
  public final Button btnMemoryToNull;

  @NonNull
  public final Button btnMemoryGc;

  @NonNull
  public final Button btnDumpMemory;

  @NonNull
  public final Button btnCrash;

  @NonNull
  public final EditText etErrorType;

  @NonNull
  public final Button btnTriggerError;

  @NonNull
  public final Button btnGetApkSignature;

  @NonNull
  public final TextView tvApkSignature;

  @NonNull
  public final Button btnAfNonOrganicGoogle;

  @NonNull
  public final Button btnAfNonOrganicFacebook;

  @NonNull
  public final Button btnAfNonOrganicNoCampaign;

  @NonNull
  public final Button btnAfOrganic;

  @NonNull
  public final Button btnAfFail;

  @NonNull
  public final Button btnClearCache;

  @NonNull
  public final Button btnTestRequest;

  @NonNull
  public final Button btnTestNotification;

  private ActivityDebugTestBinding(@NonNull ScrollView rootView,
      @NonNull TextView tvSignatureType,
      @NonNull EditText etMemorySize,
      @NonNull Button btnAddMemory,
      @NonNull Button btnMemoryToNull,
      @NonNull Button btnMemoryGc,
      @NonNull Button btnDumpMemory,
      @NonNull Button btnCrash,
      @NonNull EditText etErrorType,
      @NonNull Button btnTriggerError,
      @NonNull Button btnGetApkSignature,
      @NonNull TextView tvApkSignature,
      @NonNull Button btnAfNonOrganicGoogle,
      @NonNull Button btnAfNonOrganicFacebook,
      @NonNull Button btnAfNonOrganicNoCampaign,
      @NonNull Button btnAfOrganic,
      @NonNull Button btnAfFail,
      @NonNull Button btnClearCache,
      @NonNull Button btnTestRequest,
      @NonNull Button btnTestNotification) {
    this.rootView = rootView;
    this.tvSignatureType = tvSignatureType;
    this.etMemorySize = etMemorySize;
    this.btnAddMemory = btnAddMemory;
    this.btnMemoryToNull = btnMemoryToNull;
    this.btnMemoryGc = btnMemoryGc;
    this.btnDumpMemory = btnDumpMemory;
    this.btnCrash = btnCrash;
    this.etErrorType = etErrorType;
    this.btnTriggerError = btnTriggerError;
    this.btnGetApkSignature = btnGetApkSignature;
    this.tvApkSignature = tvApkSignature;
    this.btnAfNonOrganicGoogle = btnAfNonOrganicGoogle;
    this.btnAfNonOrganicFacebook = btnAfNonOrganicFacebook;
    this.btnAfNonOrganicNoCampaign = btnAfNonOrganicNoCampaign;
    this.btnAfOrganic = btnAfOrganic;
    this.btnAfFail = btnAfFail;
    this.btnClearCache = btnClearCache;
    this.btnTestRequest = btnTestRequest;
    this.btnTestNotification = btnTestNotification;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDebugTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout params from a container and is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is always false here, so inflate returns the layout's own root, which bind
    // needs. With true it would return the parent instead.
    View root = inflater.inflate(R.layout.activity_debug_test, parent, false);
    // Attaching is done by hand after inflating. Passing true with a null parent throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugTestBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    // id is reassigned before every lookup, so after a break it still holds the id of the view
    // that was not found.
    missingId: {
      // The lookups run in field order and stop at the first missing view, so only that one is
      // reported even if several are absent.
      id = R.id.tv_signature_type;
      TextView tvSignatureType = ViewBindings.findChildViewById(rootView, id);
      if (tvSignatureType == null) {
        break missingId;
      }

      id = R.id.et_memory_size;
      EditText etMemorySize = ViewBindings.findChildViewById(rootView, id);
      if (etMemorySize == null) {
        break missingId;
      }

      id = R.id.btn_add_memory;
      Button btnAddMemory = ViewBindings.findChildViewById(rootView, id);
      if (btnAddMemory == null) {
        break missingId;
      }

      id = R.id.btn_memory_to_null;
      Button btnMemoryToNull = ViewBindings.findChildViewById(rootView, id);
      if (btnMemoryToNull == null) {
        break missingId;
      }

      id = R.id.btn_memory_gc;
      Button btnMemoryGc = ViewBindings.findChildViewById(rootView, id);
      if (btnMemoryGc == null) {
        break missingId;
      }

      id = R.id.btn_dump_memory;
      Button btnDumpMemory = ViewBindings.findChildViewById(rootView, id);
      if (btnDumpMemory == null) {
        break missingId;
      }

      id = R.id.btn_crash;
      Button btnCrash = ViewBindings.findChildViewById(rootView, id);
      if (btnCrash == null) {
        break missingId;
      }

      id = R.id.et_error_type;
      EditText etErrorType = ViewBindings.findChildViewById(rootView, id);
      if (etErrorType == null) {
        break missingId;
      }

      id = R.id.btn_trigger_error;
      Button btnTriggerError = ViewBindings.findChildViewById(rootView, id);
      if (btnTriggerError == null) {
        break missingId;
      }

      id = R.id.btn_get_apk_signature;
      Button btnGetApkSignature = ViewBindings.findChildViewById(rootView, id);
      if (btnGetApkSignature == null) {
        break missingId;
      }

      id = R.id.tv_apk_signature;
      TextView tvApkSignature = ViewBindings.findChildViewById(rootView, id);
      if (tvApkSignature == null) {
        break missingId;
      }

      id = R.id.btn_af_non_organic_google;
      Button btnAfNonOrganicGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnAfNonOrganicGoogle == null) {
        break missingId;
      }

      id = R.id.btn_af_non_organic_facebook;
      Button btnAfNonOrganicFacebook = ViewBindings.findChildViewById(rootView, id);
      if (btnAfNonOrganicFacebook == null) {
        break missingId;
      }

      id = R.id.btn_af_non_organic_no_campaign;
      Button btnAfNonOrganicNoCampaign = ViewBindings.findChildViewById(rootView, id);
      if (btnAfNonOrganicNoCampaign == null) {
        break missingId;
      }

      id = R.id.btn_af_organic;
      Button btnAfOrganic = ViewBindings.findChildViewById(rootView, id);
      if (btnAfOrganic == null) {
        break missingId;
      }

      id = R.id.btn_af_fail;
      Button btnAfFail = ViewBindings.findChildViewById(rootView, id);
      if (btnAfFail == null) {
        break missingId;
      }

      id = R.id.btn_clear_cache;
      Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btn_test_request;
      Button btnTestRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnTestRequest == null) {
        break missingId;
      }

      id = R.id.btn_test_notification;
      Button btnTestNotification = ViewBindings.findChildViewById(rootView, id);
      if (btnTestNotification == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. If the layout's root is not a ScrollView, the
      // cast throws ClassCastException here, not the missing-view error.
      return new ActivityDebugTestBinding((ScrollView) rootView,
          tvSignatureType,
          etMemorySize,
          btnAddMemory,
          btnMemoryToNull,
          btnMemoryGc,
          btnDumpMemory,
          btnCrash,
          etErrorType,
          btnTriggerError,
          btnGetApkSignature,
          tvApkSignature,
          btnAfNonOrganicGoogle,
          btnAfNonOrganicFacebook,
          btnAfNonOrganicNoCampaign,
          btnAfOrganic,
          btnAfFail,
          btnClearCache,
          btnTestRequest,
          btnTestNotification);
    }
    // getResourceName returns the full "package:type/entry" name, for example ending in
    // "id/btn_crash", which is more readable than the raw int id.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as a NullPointerException with the resource name. Callers that catch
    // it by type must expect NullPointerException rather than a dedicated exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
