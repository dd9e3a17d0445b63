/*
 * Drives a phone-number login screen: it picks a default dialing code, sends a verification code,
 * and logs in with phone and code, publishing every result through LiveData fields that the view
 * observes. Country loading and both network calls run on the io scheduler, and their handlers run
 * on the main thread, where they set those fields. Sending a code starts a countdown that disables
 * the send button until it completes, and the counting flag keeps updateButtonStates from turning
 * it back on in the meantime. Login progress goes out through the status event, and a successful
 * login is passed to UserManager and to the loginUser event. The callback held by UserManager
 * hears about the outcome only when the view calls cancelLogin or notifyLoginSuccess.
 */
package com.calbenor.android.core.manager.user;

import android.annotation.SuppressLint;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.calbenor.android.base.arch.ToastMessage;
import com.calbenor.android.base.arch.SingleLiveEvent;
import com.calbenor.android.base.util.Country;
import com.calbenor.android.base.util.ExceptionUtils;
import com.calbenor.android.base.vm.BaseViewModel;
import com.calbenor.android.core.manager.DataValidityCheck;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.log.DebugLog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneLoginViewModel extends BaseViewModel {

  private static final String TAG = "Phone-Login-ViewModel";

  /**
   * Holds the complete list from loadCountries, saved before the stream narrows it to the matching
   * country.
   */
  private List<Country> countryList;

  private final MutableLiveData<String> countryCode = new MutableLiveData<>();
  private final MutableLiveData<String> countdownText = new MutableLiveData<>();
  /**
   * Receives the user from a successful login, after UserManager.login has been called with it.
   */
  private final SingleLiveEvent<User> loginUser = new SingleLiveEvent<>();
  private final MutableLiveData<Boolean> sendCodeEnabled = new MutableLiveData<>();
  private final MutableLiveData<Boolean> loginEnabled = new MutableLiveData<>();
  private final ToastMessage toastMessage = new ToastMessage();
  /**
   * Login progress codes: 1 when the request starts, 2 on success, 3 on failure.
   */
  private final SingleLiveEvent<Integer> status = new SingleLiveEvent<>();

  /**
   * True from startCountDown until the countdown completes; updateButtonStates reads it to keep
   * sending disabled meanwhile.
   */
  private boolean counting;


  public PhoneLoginViewModel(@NonNull Application application) {
    super(application);
  }


  public MutableLiveData<String> getCountryCode() {
    return countryCode;
  }

  public MutableLiveData<String> getCountdownText() {
    return countdownText;
  }

  public SingleLiveEvent<User> getLoginUser() {
    return loginUser;
  }

  public MutableLiveData<Boolean> getSendCodeEnabled() {
    return sendCodeEnabled;
  }

  public MutableLiveData<Boolean> getLoginEnabled() {
    return loginEnabled;
  }

  public ToastMessage getToastMessage() {
    return toastMessage;
  }

  public SingleLiveEvent<Integer> getStatus() {
    return status;
  }


  /**
   * Disables both buttons and loads the country list. It emits the entries one by one, keeps those
   * whose name code equals iso (ignoring case) and sets countryCode to each match's phone code. If
   * nothing matches, countryCode keeps its current value; if loading fails, it gets
   * Country.DEFAULT's phone code.
   */
  @SuppressLint("CheckResult")
  public void loadCountries() {
    resetButtons();

    final String countryISO = ActivityUtils.getCountryIso(getApplication());
    DebugLog.debug(TAG, "countryISO = " + countryISO);
    // TextUtils.isEmpty also covers null, so a missing ISO falls back to the default country's
    // name code.
    final String iso = TextUtils.isEmpty(countryISO) ? Country.DEFAULT.getNameCode() : countryISO;

    Country.loadCountries(getApplication())
    .doOnNext(new Consumer<List<Country>>() {
      @Override
      public void accept(List<Country> countries) throws Exception {
        storeCountries(countries);
      }

      public void storeCountries(List<Country> countries) throws Exception {
        countryList = countries;
      }
    })
    // emit each country of the loaded list
    .flatMapIterable(new Function<List<Country>, List<Country>>() {
      @Override
      public List<Country> apply(List<Country> list) throws Exception {
        return identity(list);
      }

      public List<Country> identity(List<Country> list) throws Exception {
        return list;
      }
    })
    .filter(new Predicate<Country>() {
      @Override
      public boolean test(Country country) throws Exception {
        return matchesCode(country);
      }

      public boolean matchesCode(Country country) throws Exception {
        // iso is the receiver, so a country with a null name code just fails to match.
        return iso.equalsIgnoreCase(country.getNameCode());
      }
    })
    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    .subscribe((Country country) -> onCountryMatched(country),
        (Throwable e) -> onCountryLoadFailed(e));
  }

  /**
   * Runs once per match, so if several countries share the ISO code, the last one's phone code
   * stays.
   */
  private void onCountryMatched(Country country) throws Exception {
    DebugLog.debug(TAG, country.toString());
    countryCode.setValue(country.getPhoneCode());
  }

  /**
   * After a failed load the field gets the default phone code rather than staying unset.
   */
  private void onCountryLoadFailed(Throwable e) throws Exception {
    ExceptionUtils.logError(TAG, e);
    countryCode.setValue(Country.DEFAULT.getPhoneCode());
  }


  /**
   * Runs both rules through the chain; a failing rule shows its own toast, and nothing is sent or
   * logged. A valid request is fired, and the countdown starts at once.
   */
  @SuppressLint("CheckResult")
  public void sendVerificationCode(@NonNull String countryCode, @NonNull String phone) {
    //check data
    boolean valid = new DataValidityCheck.ValidatorChain()
        .addRule(countryCodeValidator(countryCode, toastMessage))
        .addRule(phoneValidator(phone, toastMessage))
        .validate();
    if(!valid) {
      return;
    }

    logSendCodeClick();

    MGHttpManager.getInstance().sendVerificationCode(countryCode, phone)
    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    .subscribe((BaseApiModel model) -> onSendCodeSuccess(model),
        (Throwable e) -> onSendCodeError(e));
    // Starts as soon as the request is subscribed, not on success, so sending stays disabled for
    // the full countdown even if the request fails.
    startCountDown();
  }

  private void onSendCodeSuccess(BaseApiModel model) throws Exception {
    DebugLog.debug(TAG, "sendVerificationCode success");

    toastMessage.setValue(R.string.send_code_success);
  }

  /**
   * showApiError shows a specific toast for the mapped API codes; anything else gets the generic
   * send-failure message.
   */
  private void onSendCodeError(Throwable e) throws Exception {
    ExceptionUtils.logError(TAG, e);

    boolean ok = showApiError(e, toastMessage);
    if(!ok) {
      toastMessage.setValue(R.string.error_send_code_fail);
    }
  }

  /**
   * Disables sending, sets counting, then ticks once per second until the lifecycle reaches
   * ON_DESTROY or the range completes. Completion re-enables sending and clears counting.
   */
  @SuppressLint("CheckResult")
  private void startCountDown() {
    // postValue applies the value later on the main thread, so a setValue made before it runs is
    // overwritten by this false.
    sendCodeEnabled.postValue(false);
    counting = true;

    final int total = 61;
    // Emits 1 through 61, the first at once and then one per second, so the shown text runs from
    // 60 down to 0 over 60 seconds.
    Observable.intervalRange(1L, total, 0L, 1L, TimeUnit.SECONDS)
    .compose(bindUntilEvent(Lifecycle.Event.ON_DESTROY))
    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    .subscribe((Long v) -> updateCountDown(total, v),
        (Throwable e) -> onCountDownError(e),
        () -> onCountDownFinished());
  }

  private void updateCountDown(int total, Long v) throws Exception {
    DebugLog.debug(TAG, "startCountDownTimer = " + v);
    // v = 1 gives "60" and the last tick, v = 61, gives "0".
    countdownText.setValue(String.valueOf(total - v));
  }

  private static void onCountDownError(Throwable e) throws Exception {
    ExceptionUtils.logError(TAG, e);
  }

  /**
   * Sending becomes enabled whatever the phone field holds, until the next updateButtonStates call
   * recomputes it.
   */
  private void onCountDownFinished() throws Exception {
    DebugLog.debug(TAG, "startCountDownTimer = complete");
    sendCodeEnabled.postValue(true);
    counting = false;
  }


  /**
   * Checks country code, phone and a non-empty code, logs the click, sets status to 1 and calls
   * the login API. The response is mapped to its user, and onLoginSuccess or onLoginError handles
   * the result on the main thread.
   */
  @SuppressLint("CheckResult")
  public void loginWithPhone(@NonNull String countryCode, @NonNull String phone,
      @NonNull String code) {
    boolean valid = new DataValidityCheck.ValidatorChain()
        .addRule(countryCodeValidator(countryCode, toastMessage))
        .addRule(phoneValidator(phone, toastMessage))
        .addRule(new DataValidityCheck.ValidationRule(code) {
          @Override
          public boolean isValid(Object val) {
            return isCodeFilled((String) val);
          }

          @Override
          public void runActionWhenInvalid(Object val) {
            showCodeError((String) val);
          }

          public boolean isCodeFilled(String code) {
            return !FP.isEmpty(code);
          }

          public void showCodeError(String code) {
            DebugLog.debug(TAG, "code = " + code);
            toastMessage.setValue(R.string.error_code_is_null);
          }
        })
        .validate();
    if(!valid) {
      return;
    }

    logNextClick();

    status.setValue(1);

    MGHttpManager.getInstance().loginWithPhone(countryCode, phone, code)
    .map(new Function<BaseDataApiModel<ServerCardModel>, User>() {
      @Override
      public User apply(BaseDataApiModel<ServerCardModel> model) throws Exception {
        return toUser(model);
      }

      // Runs inside map, so an exception thrown here, such as from null data, reaches onLoginError
      // instead of onLoginSuccess.
      public User toUser(BaseDataApiModel<ServerCardModel> model) throws Exception {
        return model.getData().getUser();
      }
    })
    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    .subscribe((User user) -> onLoginSuccess(user),
        (Throwable e) -> onLoginError(e));
  }

  /**
   * UserManager.login is called before status 2 and loginUser are published; the authorize
   * callback is not notified here.
   */
  private void onLoginSuccess(User user) throws Exception {
    DebugLog.debug(TAG, "loginWithPhone success " + user.toString());

    UserManager.login(user);

    status.setValue(2);

    loginUser.setValue(user);

    logLoginSuccess();
  }

  private void onLoginError(Throwable e) throws Exception {
    DebugLog.error(TAG, "throwable = " + e);
    ExceptionUtils.logError(TAG, e);

    // Status 3 is published before the toast and the failure log.
    status.setValue(3);

    final boolean ok = showApiError(e, toastMessage);
    if(!ok) {
      toastMessage.setValue(R.string.login_fail);
    }

    logLoginFailure();
  }


  /**
   * Forwards cancellation to the callback held by UserManager, if there is one; nothing happens to
   * the login request itself.
   */
  public void cancelLogin() {
    if(UserManager.getAuthorizeCallback() != null) {
      UserManager.getAuthorizeCallback().onCancel();
    }
    DebugLog.debug(TAG, "loginCancel");
  }

  /**
   * onLoginSuccess does not call this, so the view must call it to report success to the callback
   * held by UserManager.
   */
  public void notifyLoginSuccess() {
    if(UserManager.getAuthorizeCallback() != null) {
      UserManager.getAuthorizeCallback().onSuccess();
    }
    DebugLog.debug(TAG, "loginSuccess");
  }


  /**
   * Both buttons start disabled until updateButtonStates is called with the current input.
   */
  private void resetButtons() {
    sendCodeEnabled.setValue(false);
    loginEnabled.setValue(false);
  }

  /**
   * Send needs a non-empty country code, a phone of at least 3 characters and no running
   * countdown. Login needs the same country and phone checks plus a 6-character code. For example,
   * phone "1234" with code "12345" enables send (when not counting) but not login.
   */
  public void updateButtonStates(@NonNull String countryCode, @NonNull String phone,
      @NonNull String code) {
    final boolean countryValid = !FP.isEmpty(countryCode);
    final boolean phoneValid = !FP.isEmpty(phone) && phone.length() >= 3;
    this.sendCodeEnabled.setValue(countryValid && phoneValid && !counting);

    final boolean codeValid = isCodeValid(code);
    this.loginEnabled.setValue(countryValid && phoneValid && codeValid);
  }

  /**
   * At least 4 characters; phoneValidator uses it when sending a code and when logging in.
   */
  private boolean isPhoneValid(String phone) {
    return !FP.isEmpty(phone) && phone.length() >= 4;
  }

  /**
   * Exactly 6 characters: "12345" or "1234567" keeps login disabled.
   */
  private boolean isCodeValid(String code) {
    return !FP.isEmpty(code) && code.length() == 6;
  }


  /**
   * The rule checks the phone captured when it was built, through isPhoneValid; on failure it logs
   * the value and shows the invalid-phone toast.
   */
  private DataValidityCheck.ValidationRule<String> phoneValidator(String phone, ToastMessage toast) {
    return new DataValidityCheck.ValidationRule(phone) {
      @Override
      public boolean isValid(Object val) {
        return isPhoneNumberValid((String) val);
      }

      @Override
      public void runActionWhenInvalid(Object val) {
        showPhoneError((String) val);
      }

      public boolean isPhoneNumberValid(String value) {
        return isPhoneValid(phone);
      }

      public void showPhoneError(String phone) {
        DebugLog.debug(TAG, "phone = " + phone);
        toast.setValue(R.string.error_phone_invalid);
      }
    };
  }

  /**
   * Passes for any non-empty country code; otherwise it shows the missing-country-code toast.
   */
  private DataValidityCheck.ValidationRule<String> countryCodeValidator(String countryCode, ToastMessage toast) {
    return new DataValidityCheck.ValidationRule(countryCode) {
      @Override
      public boolean isValid(Object val) {
        return isCountryCodeFilled((String) val);
      }

      @Override
      public void runActionWhenInvalid(Object val) {
        showCountryCodeError((String) val);
      }

      public boolean isCountryCodeFilled(String code) {
        return !FP.isEmpty(code);
      }

      public void showCountryCodeError(String code) {
        toast.setValue(R.string.error_country_code_is_null);
      }
    };
  }


  // returns true when a known api error was shown to the user
  private boolean showApiError(Throwable e, ToastMessage toast) {
    // The type and code checks below apply to the throwable that ExceptionUtils.unwrap returns,
    // not to e directly.
    final Throwable unwrapped = ExceptionUtils.unwrap(e);
    if(unwrapped instanceof MGHttpException) {
      final MGHttpException apiError = (MGHttpException) unwrapped;
      // Only error type 2 is mapped to specific toasts; any other type returns false, so the
      // caller shows its generic message.
      if(apiError.getErrorType() != 2) {
        return false;
      }

      // Three API codes are mapped to their own toasts; any other code falls through and returns
      // false.
      final int apiErrorCode = apiError.getApiErrorCode();
      if(apiErrorCode == -20001) {
        toast.setValue(R.string.error_wrong_verification_cdeo);
        return true;
      }
      if(apiErrorCode == -30004) {
        toast.setValue(R.string.error_http_request_frequently);
        return true;
      }
      if(apiErrorCode == -30003) {
        toast.setValue(R.string.error_phone_invalid);
        return true;
      }
    }

    return false;
  }


  /**
   * Reports a page view for page phone_login.
   */
  public void logPageView() {
    final PvLogInfo logInfo = new PvLogInfo();
    logInfo.setPage("phone_login");

    LogDispatcher.logPageView(logInfo);
  }

  /**
   * Click events use page phone_login; the send and next clicks use module verify.
   */
  public void logSendCodeClick() {
    final ClickLogInfo logInfo = new ClickLogInfo();
    logInfo.setPage("phone_login");
    logInfo.setModule("verify");
    logInfo.setAction("send");

    LogDispatcher.logClick(logInfo);
  }

  public void logNextClick() {
    final ClickLogInfo logInfo = new ClickLogInfo();
    logInfo.setPage("phone_login");
    logInfo.setModule("verify");
    logInfo.setAction("next");

    LogDispatcher.logClick(logInfo);
  }

  /**
   * Login outcome events use module dialog, with extra action_detail set to phone.
   */
  public void logLoginSuccess() {
    final ClickLogInfo logInfo = new ClickLogInfo();
    logInfo.setPage("phone_login");
    logInfo.setModule("dialog");
    logInfo.setAction("login_suc");
    logInfo.addExtra("action_detail", "phone");

    LogDispatcher.logClick(logInfo);
  }

  public void logLoginFailure() {
    final ClickLogInfo logInfo = new ClickLogInfo();
    logInfo.setPage("phone_login");
    logInfo.setModule("dialog");
    logInfo.setAction("login_fail");
    logInfo.addExtra("action_detail", "phone");

    LogDispatcher.logClick(logInfo);
  }

}
