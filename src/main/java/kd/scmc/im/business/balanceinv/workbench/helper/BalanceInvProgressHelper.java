/*
 * Opens the inventory balance workbench and the balance log form from a given view, choosing
 * between menu navigation and direct form display. showMatchDetail either runs "tomatchdetail" on
 * a still-open workbench page, or opens the workbench through its menu entry or as a new main tab
 * tied to the task's progress. showBalanceLogForm picks the app from the im_balanceinv_appmenuconf
 * record, falling back to "im". If that app has a menu entry for im_balanceinv_log, showForm
 * activates or opens the app tab and then opens the log bill inside it; otherwise the log opens as
 * a non-modal dialog. App tab page ids are always the app id followed by the main page id, so
 * showForm, openAppPage and openPage must agree on that scheme. When the view that shows a form is
 * not the calling view, its actions are forwarded with sendFormAction.
 */
package kd.scmc.im.business.balanceinv.workbench.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.parameter.ParameterService;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceInvProgressHelper {
    /**
     * Keys shared by the tab opening code; MESSAGE_ID, TAB_TYPE, OPEN_PAGE and BILL_FORM_ID are
     * removed from an app view's custom parameters before it is reactivated.
     */
    public static final String               TABAP                  = "tabap";
    public static final String               APPNAME                      = "appname";
    public static final String               APPIMAGEURL                  = "appImageUrl";
    public static final String               WFTASK                       = "wftask";
    public static final String               APPID                        = "appid";
    public static final String               MESSAGE_ID                   = "messageId";
    public static final String               TAB_TYPE                     = "tabType";
    public static final String               OPEN_PAGE                    = "openPage";
    public static final String               BILL_FORM_ID                 = "billFormId";
    
    private static final Log                logger = LogFactory.getLog(BalanceInvProgressHelper.class);
   
   
    /**
     * 打开进度条之后，进度条界面展示
     */
   public static void showMatchDetail(String taskId,String pageId,IFormView view,String workbenchLogId) {
       // pageId names the workbench page that started the task; a null result means that page can
       // no longer be reached from this view.
       IFormView parent = view.getView(pageId);
       if(parent==null) {
           String tarMenuInfo = null;
           // The first menu entry of the "im" app whose form is the workbench is used; later
           // matches are ignored.
           List<AppMenuInfo> appMenuInfos = AppMetadataCache.getAppMenusInfoByAppId("im");
           for (AppMenuInfo menuInfo : appMenuInfos) {
               String formId = menuInfo.getFormId();
               if ("im_balance_workbenches".equals(formId)) {
                   tarMenuInfo = menuInfo.getId();
                   break;
               }
           }
           if (tarMenuInfo != null) {
               Map<String,Object> param = new HashMap<>(4);
               param.put("benchLogId", workbenchLogId);
               // benchLogId travels as a menu parameter so the reopened workbench receives the
               // same log id that the open-page branch passes as an operation variable.
               OpenPageUtils.openMenu(view, tarMenuInfo, "=9Q86DR2P+Q", param);
           }else {
               // Used only when the "im" app has no menu entry for the workbench form.
               openWorkbenchForm(view,pageId,taskId,workbenchLogId);
           }
           return;
       }else {
     // The log id is handed to the existing workbench as an operation variable, and sendFormAction
     // pushes the parent's pending actions to the client through the calling view.
     OperateOption option = OperateOption.create();
     option.setVariableValue("benchLogId", String.valueOf(workbenchLogId));
     parent.invokeOperation("tomatchdetail", option);
     view.sendFormAction(parent);
       }
   }

    private static void openWorkbenchForm(IFormView view, String pageId, String taskId, String workbenchLogId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setHasRight(true);
        showParameter.setPageId(pageId);
        showParameter.setFormId("im_balance_workbenches");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getCustomParams().put("benchLogId", workbenchLogId);
        view.showForm(showParameter);
        TaskClientProxy.setProgressPageId(taskId, showParameter.getPageId());
        
    }

    public static void showBalanceLogForm(Long balanceLogId, IFormView view) {
        // A missing config record and an empty appid both fall back to "im"; for example, a record
        // whose appid is "" still resolves to "im".
        DynamicObject appConf =
                BusinessDataServiceHelper.loadSingle("im_balanceinv_appmenuconf", new QFilter("number", "=", "BALANCEINV_APPCONF").toArray());
        String appid = ( appConf == null ) ? "im" : appConf.getString("appid");
        appid = StringUtils.isEmpty(appid) ? "im" : appid;
        List<AppMenuInfo> appMenuInfos = AppMetadataCache.getAppMenusInfoByAppId(appid);
        String tarMenuInfo = null;
        // The first menu entry of the chosen app that opens im_balanceinv_log decides between tab
        // navigation and the dialog fallback.
        for (AppMenuInfo menuInfo : appMenuInfos) {
            String formId = menuInfo.getFormId();
            if ("im_balanceinv_log".equals(formId)) {
                tarMenuInfo = menuInfo.getId();
                break;
            }
        }
        if (tarMenuInfo != null) {
            BalanceInvProgressHelper.showForm(view, tarMenuInfo, appid, balanceLogId);
        } else {
            // Without a menu entry the log opens as a 90% sized non-modal dialog instead of inside
            // an app tab.
            BalanceInvProgressHelper.showBalanceLogUI(balanceLogId, view);
        }
        
    }    
    
    /**
     * 先切换到应用页签（已打开则激活，否则新打开），再在该应用下打开平衡日志界面
     * 
     * @param menuItemId
     *            加载的菜单节点id
     * @param view
     *            发起打开的视图
     */
    public static void showForm(IFormView view, String menuItemId, String bizAppId, Long balanceLogId) {
        // getMainPageView throws KDException when neither a main view nor a root page view can be
        // found.
        IFormView mainPageView = getMainPageView(view);
        // 第一步，查找应用页签
        String appPageID = bizAppId + mainPageView.getPageId();
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
        if (appPageView != null) {
            // 第二步，激活目标应用页签
            activatePage(appPageID, view);
        } else {
            // 第二步，打开新应用页签，见openAppPage
            openAppPage(bizAppId, view);
        }

        // 第三步，导航到目标菜单
        openPage(balanceLogId, bizAppId, menuItemId, view);
    }

    /**
     * 打开应用
     * 
     * @param appID
     *            应用ID
     * @param view
     *            发起打开动作的视图对象
     */
    private static void openAppPage(String appID, IFormView view) {
    	    AppInfo app = AppMetadataCache.getAppInfo(appID); // 提供应用ID
        String appName = app.getName().getLocaleValue(); // 应用名称
        String appHomeNum = app.getHomeNum(); // 获取应用首页的number

        // If the app name, home page number or view is missing, only a debug line is logged and no
        // app tab is opened.
        if ((appName == null) || (appHomeNum == null) || (view == null)) {
            logger.debug("OpenPageUtils----openAppPage----appmainnumber or view in map is null [105]");
            return;
        }

        // 在应用所属的门户页签中打开应用

        IFormView mainPageView = getMainPageView(view);
        String mainPageID = mainPageView.getPageId();
        // Same app id plus main page id scheme as showForm, so openPage can find this tab
        // afterwards.
        String appPageID = appID + mainPageID;

        FormShowParameter para = new FormShowParameter();
        para.setAppId(appID);
        para.getOpenStyle().setTargetKey(TABAP);
        para.getOpenStyle().setShowType(ShowType.NewTabPage);// 此处当做页签展示
        para.setFormId(appHomeNum);// 应用首页的number
        para.setCaption(appName);
        para.setPageId(appPageID);

        para.setHasRight(true);
        // 应用主页自定义参数
        Map<String, Object> customMap = new HashMap<>();
        customMap.put(APPID, appID);
        customMap.put(APPNAME, appName);
        customMap.put(APPIMAGEURL, getAppImgUrl(app.getImage()));
        para.setCustomParams(customMap);

        para.setInvokeTimeout(300);
        // Shown directly when the caller is the main page; otherwise the main page shows it and
        // its actions are forwarded through the caller.
        if(mainPageView.getPageId().equals(view.getPageId())){
            view.showForm(para);
        }
        else {
            mainPageView.showForm(para);
            view.sendFormAction(mainPageView);
        }
       
    }

    /**
     * 获取图片URL
     * 
     * @param url
     *            原始url
     * @return 符合前端路径规范的路径字符串
     */
    private static String getAppImgUrl(String url) {
        // An empty image path falls back to the default 48x48 entrance icon.
        if (StringUtils.isEmpty(url)) {
            return "icons/pc/entrance/default_48_48.png";
        }
        // Strips one leading slash, so "/icons/a.png" becomes "icons/a.png", while a lone "/" is
        // returned unchanged.
        if (url.startsWith("/") && url.length() > 1) {
            url = url.substring(1);
        }
        return url;
    }

    /**
     * 导航到页签
     *
     * @param menuItemId
     *            目标菜单Id
     * @param bizAppId
     *            对应菜单的应用ID
     * @param view
     *            发起打开的视图
     */
    private static void openPage(Long balanceLogId, String bizAppId, String menuItemId, IFormView view) {
        IFormView mainPageView = getMainPageView(view);
        // 在指定应用中打开菜单项
        String appPageID = bizAppId + mainPageView.getPageId();

        IFormView appPageView = mainPageView.getViewNoPlugin(appPageID);
        // When the caller is itself the app tab, the caller's own view object is used, so later
        // plugin lookup and showForm act on it directly.
        if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
            appPageView = view;
        }

        // Menu page ids are menu id plus main page id; if that page already exists, "_" and 16
        // random digits are appended so another log tab opens beside it.
        String menuPageID = menuItemId + mainPageView.getPageId();
        boolean existView = mainPageView.existView(menuPageID);
        if (existView) {
            menuPageID = menuPageID + "_" + kd.bos.login.utils.StringUtils.randomNumber(16);
        }

        BillShowParameter fsp = new BillShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        // Targets the app view's "_submaintab_" control, the same tab control that
        // newPortalSelectAppTab switches back to the app home tab.
        fsp.getOpenStyle().setTargetKey("_submaintab_");
        fsp.setFormId("im_balanceinv_log");
        fsp.setPkId(balanceLogId);
        fsp.setHasRight(true);
        fsp.setAppId(bizAppId);
        Map<String, Object> customMap = fsp.getCustomParams();
        // A null custom parameter map is replaced so the app id can still be stored.
        if (customMap == null) {
            customMap = new HashMap<>();
        }
        customMap.put(APPID, bizAppId);
        fsp.setCustomParams(customMap);
        fsp.setPageId(menuPageID);// 设置打开目标菜单的页面id
        // The close callback goes to the first plugin of the app tab view under the key
        // "close_menupage"; if the view has no plugins, none is set.
        List<IFormPlugin> pluginList = ((FormViewPluginProxy)appPageView.getService(FormViewPluginProxy.class)).getPlugIns();
        if (pluginList != null && pluginList.size() > 0) {
            fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
        }

        // 不是由应用视图本身发起时，由应用视图打开，再把动作发送给应用视图
         if (view.getPageId().equals(appPageView.getPageId())) {
            view.showForm(fsp);
        }
        else {
            appPageView.showForm(fsp);
            view.sendFormAction(appPageView);
        }
    }

    private static void activatePage(String pageID, IFormView view) {
        // The view is looked up without plugins first; for the wftask app it is fetched again with
        // getView before the updateView call below.
        IFormView childView = view.getViewNoPlugin(pageID);
        if (childView != null && WFTASK.equals(childView.getFormShowParameter().getAppId())) {
            childView = view.getView(pageID);
        }

        if (childView != null) {
            if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) { // 防止重复激活view
                // Navigation parameters left from an earlier opening are cleared, and access is
                // granted, before the tab is activated.
                childView.getFormShowParameter().getCustomParams().remove(MESSAGE_ID);
                childView.getFormShowParameter().getCustomParams().remove(TAB_TYPE);
                childView.getFormShowParameter().getCustomParams().remove(OPEN_PAGE);
                childView.getFormShowParameter().getCustomParams().remove(BILL_FORM_ID);
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                newPortalSelectAppTab(childView);// 新版门户，激活应用后，重新切换到应用主页签
                if (WFTASK.equals(childView.getFormShowParameter().getAppId())) {
                    childView.updateView();
                }
                view.sendFormAction(childView);
            }
        }
        else {
            // When the app tab view cannot be found, the user gets a tip asking them to refresh
            // and log in again.
            view.showTipNotification(ResManager.loadKDString("系统已超时，请刷新重新登录。", "IM-W-503680", "scmc-im-business"));
        }
    }

    private static void newPortalSelectAppTab(IFormView formView) {
        // Only the new portal needs this; on it, every app except wftask is switched back to the
        // "appmiantab" tab of "_submaintab_" after activation.
        boolean isNewPortal = ParameterService.isSupportNewPortal();
        if (!isNewPortal) {
            return;
        }
        if (!WFTASK.equals(formView.getFormShowParameter().getAppId())) {
            
            Tab tab = ( Tab )formView.getControl("_submaintab_");// 应用视图的maintabpage
            if (tab != null) {
                tab.activeTab("appmiantab");

            }
        }
    }

    private static IFormView getMainPageView(IFormView myappView) {
        // Falls back to the view registered under the root page id when getMainView returns null.
        IFormView mainPageView = myappView.getMainView();
        if (mainPageView == null) {
            String rootPageId = myappView.getFormShowParameter().getRootPageId();
            mainPageView = myappView.getView(rootPageId);     
            if (mainPageView == null) {
                        throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
      }
        return mainPageView;
    }
    
    public static void showBalanceLogUI(Long balanceLogId, IFormView view) {
        
        // A null log id opens nothing.
        if (balanceLogId == null) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("im_balanceinv_log");
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        showParameter.setPkId(balanceLogId);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setHasRight(true);
        
        // The form config is taken from the metadata cache and set to 90% height and width before
        // showing the bill in view mode.
        FormConfig fConfig = FormMetadataCache.getFormConfig("im_balanceinv_log");
        fConfig.setHeight(new LocaleString("90%"));
        fConfig.setWidth(new LocaleString("90%"));
        showParameter.setFormConfig(fConfig);
        view.showForm(showParameter);
    }

    
}
