/*
 * A mobile home frame that switches between tab sections. For the mall home entity, new data is
 * gated by the mall-enabled system parameter. When it is off, a confirm box with callback id
 * "logout" logs the user out, and the cart badge is not set. After binding, the frame invokes the
 * saleorder operation if it was opened from the sale-order add page, and home otherwise. Each
 * OpenForm operation passes through beforeDoOperation, which swaps the plain and selected-style
 * controls and records the active key in the selectedindex field.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 移动端主页框架插件
 */
public class HomeIndexPlugin extends OcdmaFormMobPlugin {
    // 选中的索引
    public static final String SELECTED_INDEX = "selectedindex";

    public static final String KEY_HOME = "home";

    public static final String KEY_SALEORDER = "saleorder";

    public static final String KEY_MALL = "mall";

    public static final String KEY_CART = "cart";

    public static final String KEY_MINE = "mine";

    /**
     * Appended to a tab key to name its highlighted control, for example cart becomes cart_s.
     */
    public static final String SUFFIX = "_s";

    private static final String page_saleorder_add = "ocdma_saleorder_add";

    private String getSelectedStyleKey(String key){
        return key + SUFFIX;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if("ocdma_mallhomeindex".equals(this.getView().getEntityId())){
            //判断是否开通服务
            if(!SysParamsUtil.isEnableMall()){
                // 按钮回调，登出系统
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("logout", this);
                this.getView().showConfirm("灰度发布中，未开通服务，不能使用！", MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
                // Returning here skips setCartBadgeInfo while the service is unavailable.
                return ;
            }
        }
        setCartBadgeInfo();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId){
            case "logout":
                logout(this.getView().getEntityId());
                break;
        }
        super.confirmCallBack(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // This custom param is set by the opener. If it is absent or holds any other value, the
        // frame falls back to the home tab.
        Object fromPage = customParams.get("fromPage");
        // 如果来自订单新增页面，跳转到订货主页面
        if(StringUtil.isNotNull(fromPage) && page_saleorder_add.equals(fromPage.toString())){
            // Invoking the operation goes through beforeDoOperation, so the tab highlighting
            // follows.
            this.getView().invokeOperation(KEY_SALEORDER);
        }else {
            this.getView().invokeOperation(KEY_HOME);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        if(source instanceof OpenForm){
            OpenForm openForm = (OpenForm)source;
            String key = openForm.getOperateKey();
            changeButtonVisible(key);
        }
    }

    /**
     * 修改button的显示和不显示
     */
    private void changeButtonVisible(String currKey){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String selectedKey = (String)model.getValue(SELECTED_INDEX);
        // selectedindex must already hold a key here. Re-selecting the current tab changes
        // nothing.
        if(selectedKey.equals(currKey)){ // 与之前的选中界面一致，不切换
            return ;
        }
        // 先设置之前隐藏，之后再设置之前显示
        view.setVisible(Boolean.FALSE, currKey, this.getSelectedStyleKey(selectedKey));
        view.setVisible(Boolean.TRUE, this.getSelectedStyleKey(currKey), selectedKey);
        // Stored so that the next switch knows which controls to restore.
        model.setValue(SELECTED_INDEX, currKey);
    }

}
