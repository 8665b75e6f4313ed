/*
 * Keeps the current login state in one process-wide instance and routes game account calls to
 * whichever IUser implementation PluginsManager supplies, or to FallbackUser when none is found
 * and the fallback is enabled. Each public operation first asks isSupport with a feature name;
 * supported calls run on the UI thread through ThreadUtil, and unsupported ones report error 1004
 * to the matching listener, or to the global SDK listener when that listener is null. Login can
 * pause to ask for storage permission and resume from onRequestPermissionsResult. The token and
 * user id are stored here and read by queryUserInfo and switchAccount.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.FallbackUser;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.UserInfoManager;
import com.kwai.opensdk.allin.internal.manager.AppUpgradeManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Implements IUserV2 itself, so V2-only calls are forwarded only after checking that the loaded
 * user object also implements IUserV2.
 */
public class UserPlugin implements IPlugins , IUserV2 {
    //user用户操作实现接口
    protected IUser user;
    //user是否已经初始化
    private boolean userInitialized;
    //user操作回调接口
    private AllInUserListener userListener;
    //防沉迷回调接口
    private AllInRealNameListener realNameListener;
    //用户登录状态
    private LoginStatusType loginStatus = LoginStatusType.NONE_LOGIN;
    //用户信息
    private final SdkAccount account = new SdkAccount();

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UserPlugin instance = new UserPlugin();

    public static UserPlugin getInstance() {
        return instance;
    }



    /**
     * Holds the pending login retry while a permission request is open; cleared by the retry
     * itself when it runs.
     */
    private Runnable permissionCallback = null;
    /**
     * Static, so the limit of three permission prompts holds for the whole process, not for each
     * login attempt.
     */
    private static int permissionRequestCount = 0;

    public void onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {

        Flog.d("User", "onRequestPermissionsResult:" + requestCode + "/" + Arrays.deepToString(permissions));

        // Other request codes are ignored, and so is a result that arrives when no login is
        // waiting.
        if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()
                && permissionCallback != null) {
            permissionCallback.run();
        }

    }

    /**
     * 设置用户登录状态
     *
     * @param loginStatus 用户登录状态
     */
    public void setLoginStatus(LoginStatusType loginStatus) {
        this.loginStatus = loginStatus;
    }

    /**
     * 登记实名认证事件
     */
    public void registerRealName(AllInRealNameListener realNameListener) {
        this.realNameListener = realNameListener;
        // The listener is stored before this check, so the "not supported" error reaches the new
        // listener when one was given.
        if (isSupport("realNameRegister")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.realNameRegister();
                }
            });
        } else {
            if (this.realNameListener != null) {
                this.realNameListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    public void queryUserInfo(final AllInUserInfoListener listener) {
        if (listener == null) {
            return;
        }
        // Runs off the UI thread, so the listener is called on a background thread and the lookup
        // does not block the caller.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Token and id are read when the task runs, not when queryUserInfo is called, so a
                // logoff in between sends empty values.
                User user = UserInfoManager.queryUserInfo(account.sdkUserId, account.sdkToken);
                if (listener != null) {
                    listener.onResult(user);
                }
            }
        });
    }

    /**
     * 登出，同时设置回调
     */
    public void logoffWithListener(AllInUserListener userListener) {
        // Stored before the support check so both the plugin's callbacks and the 1004 error go to
        // this listener.
        this.userListener = userListener;
        if (isSupport("logoff")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.logoff();
                }
            });
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }

    }

    /**
     * 设置用户信息
     *
     * @param account 用户信息
     */
    public void setSdkAccount(final AccountModel account) {
        // Copies the two values; passing a null model throws NullPointerException.
        this.account.sdkToken = account.getSdkToken();
        this.account.sdkUserId = account.getSdkUserId();
    }

    /**
     * 上报数据
     */
    public void reportExtraData(final ReportModel reportModel) {
        if (isSupport("reportExtraData")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.reportExtraData(reportModel);
                }
            });
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    /**
     * 切换帐号
     */
    public void switchAccount() {
        if (isSupport("switchLogin")) {
            // Switching needs a current user id; after clearAccount the id is empty, so this
            // branch reports error 2011 instead.
            if (NoneUtil.isValidString(getSdkUserId())) {
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        user.switchLogin();
                    }
                });
            } else {
                if (userListener != null) {
                    userListener.onError(2011, "need login first");
                } else {
                    GlobalData.getAllInSdkListener().onError(2011, "need login first");
                }
            }
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }

    }

    public void showAccountCenter(final Activity activity) {
        if (isSupport("showAccountCenter")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.showAccountCenter(activity);
                }
            });
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    /**
     * 显示悬浮窗
     *
     * @param activity 当前 Activity
     */
    public void showFloat(final Activity activity) {
        if (isSupport("showFloat")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.showFloat(activity);
                }
            });
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    /**
     * 关闭悬浮窗
     */
    @Override
    public void closeFloat() {
        // Unlike the other float calls, an unsupported closeFloat reports no error and simply does
        // nothing.
        if (isSupport("close_float") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).closeFloat();
                }
            });
        }
    }

    /**
     * 查询防沉迷信息
     */
    public void queryAntiAddiction(AllInRealNameListener realNameListener) {
        this.realNameListener = realNameListener;
        if (isSupport("queryAntiAddiction")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.queryAntiAddiction();
                }
            });
        } else {
            if (this.realNameListener != null) {
                this.realNameListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    /**
     * 隐藏悬浮窗
     *
     * @param activity 当前 Activity
     */
    public void hideFloat(final Activity activity) {
        if (isSupport("hideFloat")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.hideFloat(activity);
                }
            });
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    /**
     * 游戏绑定渠道账号
     */
    @Override
    public boolean bind() {
        // True only means the bind was queued on the UI thread; the result of binding arrives
        // through the plugin's own callbacks.
        if (isSupport("bind") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).bind();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * 游戏绑定渠道账号
     */
    @Override
    public boolean bind(final UserType.Login loginType) {
        if (isSupport("bind_v2") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).bind(loginType);
                }
            });
            return true;
        } else {
            // Unlike bind(), this overload also reports error 1004 before returning false.
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
            return false;
        }
    }

    /**
     * 获取实名认证回调
     */
    public AllInRealNameListener getRealNameListener() {
        return realNameListener;
    }

    /**
     * 获取用户操作回调
     */
    public AllInUserListener getUserListener() {
        return userListener;
    }

    /**
     * 清除user中的帐号信息
     */
    public void clearAccount() {
        // Empty strings rather than null, so later reads of the token and id get "" after a
        // logoff.
        account.sdkUserId = "";
        account.sdkToken = "";
        TaskDespatchManager.onLogoff();
    }

    /**
     * 获取Token
     */
    public String getSdkToken() {
        return account.sdkToken;
    }

    /**
     * 获取userId
     */
    public String getSdkUserId() {
        return account.sdkUserId;
    }

    /**
     * 获取登录状态
     */
    public LoginStatusType getLoginStatus() {
        return loginStatus;
    }

    /**
     * 初始化当前实现类
     */
    @Override
    public void init() {
        // The plugin lookup is guarded, but the fallback check below runs on every init call, so a
        // fallback enabled later can still be installed.
        if (!userInitialized) {//只初始化一次
            user = PluginsManager.getInstance().getPluginInstance(IUser.class);
            userInitialized = true;
        }
        if (user == null && FallbackUser.getInstance().isEnabled()) {
            user = FallbackUser.getInstance();
        }
        Flog.d("user", "userInit:" + user);
    }

    /**
     * 返回当前方法是否支持
     *
     * @param funcName 方法名称
     * @return 当前方法是否支持
     */
    @Override
    public boolean isSupport(String funcName) {
        // Any support check triggers initialization, so callers do not need to call init first.
        if (!userInitialized) {
            init();
        }
        if (user == null) {
            Flog.v("User", " isSupport :" + funcName + " false ,user is null");
            return false;
        }
        // An empty name returns true whenever a user object exists; any other name is decided by
        // the plugin's isMethodSupport.
        return "".equals(funcName)
                || (!"".equals(funcName) && user.isMethodSupport(funcName));
    }

    /**
     * 是否支持免UI登录
     */
    @Override
    public boolean isSupportLoginWithoutUi(UserType.Login loginType) {
        // False when the plugin lacks "login-v2" or is not an IUserV2, so callers fall back to UI
        // login.
        if (isSupport("login-v2") && user instanceof IUserV2) {
            return ((IUserV2) user).isSupportLoginWithoutUi(loginType);
        }
        return false;
    }

    /**
     * login user
     */
    @Override
    public boolean login(final AllInUserListener listener, final UserType.Login loginType, final boolean onlyGame) {
        Flog.d("User", "开始登录流程");
        // Assigned before the null check, so a null listener is stored and then rejected with
        // InvalidParameterException.
        userListener = listener;
        if (userListener == null) {
            Flog.d("User", "userListener is null");
            throw new InvalidParameterException("userListener is null");
        }

        final boolean hasPermission = PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Flog.d("login", "hasPermission:" + hasPermission + " need check:" + onlyGame);
        // Only a call with onlyGame true may prompt, and only while fewer than three prompts were
        // made; after that login continues without the permission.
        if (!hasPermission && onlyGame && permissionRequestCount < 3) {
            Flog.d("login", "wait Permission callBack");
            final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
            // Without a tracked activity or below Android M no prompt is shown and login goes
            // straight on.
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The retry passes onlyGame as false, so the resumed login cannot open another
                // permission prompt.
                permissionCallback = new Runnable() {
                    @Override
                    public void run() {
                        permissionCallback = null;
                        login(listener,loginType,false);
                    }
                };

                // Counts 0, 1, 2 pass the gate and become 1, 2, 3; on the third prompt the count
                // exceeds 2 and an exception is logged, since repeated prompts suggest the
                // activity never forwards permission results.
                permissionRequestCount += 1;
                if (permissionRequestCount > 2) {//2次以上未注册回调方法
                    Flog.logException(new IllegalStateException(" This method \"onRequestPermissionsResult\" is not implemented on the activity"));
                }

                PermissionUtil.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                
                // False tells the caller login has not started yet; it resumes when the permission
                // result arrives.
                return false;
            }
        }


        // A typed login first tries the V2 path; a null loginType goes straight to the plain login
        // below.
        if (null != loginType) {
            if (isSupport("login-v2") && user instanceof IUserV2) {
                Flog.d("login", "v2 login");
                final boolean supportsLoginWithoutUi = ((IUserV2) user).isSupportLoginWithoutUi(loginType);
                if (supportsLoginWithoutUi) {
                    // The V2 login is handed to AppUpgradeManager as a Runnable, so loginStatus
                    // turns LOGINING only when that Runnable runs.
                    AppUpgradeManager.getInstance().checkLoginAndUpdate(new Runnable() {
                        @Override
                        public void run() {
                            loginStatus = LoginStatusType.LOGINING;
                            //当前登录支持免Ui登录
                            ((IUserV2) user).login(listener, loginType, onlyGame);
                        }
                    });
                }
                // Returns whether UI-free login is supported; when false nothing is started and
                // the caller must show its own login.
                return supportsLoginWithoutUi;
            }
            // On the "ks" channel a typed login without V2 support returns false instead of
            // falling back to the plain plugin login.
            if ("ks".equals(AllInSDKClient.getChannel())) {
                Flog.d("User", "call sdk login support:" + loginType);
                return false;
            }
        }


        // Plain login path, used for a null loginType or when the V2 path does not apply on other
        // channels.
        if (isSupport("login")) {
            Flog.d("User", "call sdk login support");
            AppUpgradeManager.getInstance().checkLoginAndUpdate(new Runnable() {
                @Override
                public void run() {
                    loginStatus = LoginStatusType.LOGINING;
                    user.login();
                }
            });
        } else {
            Flog.d("User", "sdk not support");
            userListener.onError(1004, "This method does not support");
        }

        // True even when the plain login was unsupported, because that case was already reported
        // to the listener as error 1004.
        return true;
    }

    /**
     * 刷新令牌
     *
     * @return 是否支持刷新
     */
    @Override
    public boolean refreshToken(final AllInUserListener listener) {
        // Stored even when refresh is unsupported and false is returned, so later errors from
        // other calls go to this listener.
        userListener = listener;
        if (isSupport("REFRESH_TOKEN") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).refreshToken(listener);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * 切换其他支持的登录方式登录
     *
     * @param loginType 登录方式
     */
    @Override
    public void switchLogin(final UserType.Login loginType) {
        // Feature name differs from switchAccount's "switchLogin"; this typed variant needs
        // "SWITCH_ACCOUNT" and an IUserV2 plugin.
        if (isSupport("SWITCH_ACCOUNT") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).switchLogin(loginType);
                }
            });
        } else {
            if (userListener != null) {
                userListener.onError(1004, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }

    }

    //用户帐号信息
    private static final class SdkAccount {
        /**
         * Both fields start as null until setSdkAccount or clearAccount sets them.
         */
        String sdkToken;
        String sdkUserId;
    }


}
