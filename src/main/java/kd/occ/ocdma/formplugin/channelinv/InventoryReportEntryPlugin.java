/*
 * Backs a mobile sub-form that edits one inventory detail row for a parent form. It seeds its
 * fields from the custom parameters the parent passes in, shows the chosen item's thumbnail and
 * resolves lot data when a lot number is typed. It also turns edits of the auxiliary-property flex
 * field into a saved flex id. On the "confirm" operation it writes the fields in FIELDARRAY back
 * into the parent's model at the row given by the "index" custom parameter, then closes itself.
 */
package kd.occ.ocdma.formplugin.channelinv;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.OcocicLotConst;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.occ.ocepfp.common.util.PictureUtil;

public class InventoryReportEntryPlugin extends OcbaseFormMobPlugin {
    /**
     * Fields copied back to the parent on confirm. itemid, materialid, qty and unitid are seeded
     * from the parent but are not in this list, so they are never written back.
     */
    public static final String FIELDARRAY[]={"auxptyid","lotnumberid","lotnumber","stockstatusid","stocktypeid",
            "keeperid","keepertype","ownerid","ownertype","productdate","expiredate"};
    /**
     * Each field is read by key from the parent's custom parameters. Map.get returns null for a
     * key the parent did not pass, so that field is set to null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 从父界面获取初始信息
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 物料
        getModel().setValue("itemid",customParams.get("itemid"));
        // material
        getModel().setValue("materialid",customParams.get("materialid"));
        // 辅助属性
        getModel().setValue("auxptyid",customParams.get("auxptyid"));
        // 批号id
        getModel().setValue("lotnumberid", customParams.get("lotnumberid"));
        // 批号
        getModel().setValue("lotnumber", customParams.get("lotnumber"));
        // 库存状态
        getModel().setValue("stockstatusid", customParams.get("stockstatusid"));
        // stocktypeid
        getModel().setValue("stocktypeid", customParams.get("stocktypeid"));
        // 保管者ID
        getModel().setValue("keeperid", customParams.get("keeperid"));
        // 保管者类别
        getModel().setValue("keepertype", customParams.get("keepertype"));
        // 货主ID
        getModel().setValue("ownerid", customParams.get("ownerid"));
        // 货主类别
        getModel().setValue("ownertype", customParams.get("ownertype"));
        // 生产日期
        getModel().setValue("productdate", customParams.get("productdate"));
        // 失效日期
        getModel().setValue("expiredate", customParams.get("expiredate"));
        // 数量
        getModel().setValue("qty", customParams.get("qty"));
        // 单位
        getModel().setValue("unitid", customParams.get("unitid"));
        // The base handler runs only after every field is seeded, so it sees the parent's values.
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 赋值图片地址
        DynamicObject item = (DynamicObject) getModel().getValue("itemid");
        // The image control may be absent from the layout, and no item may be chosen, so both are
        // checked before the URL is set.
        Image imageap = this.getControl("imageap");
        if(imageap != null && item != null) {
            // The item's stored thumbnail path is turned into a server URL by PictureUtil before
            // it is shown.
            imageap.setUrl(PictureUtil.getServerPictureUrl(item.getString("thumbnail")));
        }
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey){
            case "confirm":
                // 保存父界面初始信息（带索引）
                int index = (int)getView().getFormShowParameter().getCustomParam("index");
                for (String field:FIELDARRAY) {
                    setParentValue(field,index);
                }
                // The view closes only after every field in FIELDARRAY has been written to the
                // parent.
                getView().close();
                break;
        }
        super.afterDoOperation(evt);
    }

    private void setParentValue(String field,int index){
        // 保存附表界面信息至父表单
        getView().getParentView().getModel().setValue(field,getModel().getValue(field),index);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyKey =e.getProperty().getName();
        switch (propertyKey) {
            case "lotnumber":
                // The lot id and both dates are cleared first. An empty lot number, or one with no
                // matching lot, then leaves no stale lot data behind.
                this.setValue("lotnumberid", null);
                this.setValue("productdate", null);
                this.setValue("expiredate", null);
                String lotNumber = (String) this.getModel().getValue("lotnumber");
                if (StringUtils.isNotEmpty(lotNumber)) {
                    setLotInfoByLot(lotNumber);
                }
                break;
            default:
                break;
        }
        // Sub-fields of the auxptyid flex control raise events keyed like "$$auxptyid__…", and
        // only the part before the first "__" is compared. Setting "auxptyid" below raises a key
        // without "$$", so this branch does not fire again for it.
        if (propertyKey.startsWith("$$") && (propertyKey.split("__")[0].equals("$$auxptyid"))) {

            FlexEdit flexEdit = this.getControl("auxptyid");
            IDataModel flexModel = flexEdit.getFlexModel();
            DynamicObject dataEntity = flexModel.getDataEntity();
            MainEntityType dataEntityType = flexModel.getDataEntityType();

            FlexEntireData flexEntireData = new FlexEntireData();
            flexEntireData.setFlexData(dataEntityType,dataEntity);
            // The flex sub-field values are saved as one combination, and the returned id is what
            // the auxptyid field stores.
            long auxptyId = FlexService.saveFlexData(dataEntityType, flexEntireData);

            setValue("auxptyid",auxptyId);
        }
        super.propertyChanged(e);
    }
    /***
     * 功能描述:根据界面上选择的商品构造过滤条件
     */
    private List<QFilter> getLotFilterByItemId() {
        List<QFilter> filterList = new ArrayList<>(3);
        DynamicObject itemDynObj = this.getF7Value("itemid");
        long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
        // A primary key of 0 means no item is selected. The empty list then adds no item, enable
        // or auxiliary-property conditions.
        if (itemId == 0L) {
            return filterList;
        }
        filterList.add(new QFilter("itemid", "=", itemId));
        filterList.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        long auxptyId = DynamicObjectUtils.getPkValue(this.getF7Value("auxptyid"));
        // Only a positive auxiliary-property id narrows the lots; 0 means no such property is set.
        if (auxptyId > 0L) {
            filterList.add(new QFilter("auxptyid", "=", auxptyId));
        }
        return filterList;
    }

    /***
     * 功能描述:根据批号编码获取lot信息
     */
    private void setLotInfoByLot(String lotNumber) {
        List<QFilter> filterList = getLotFilterByItemId();
        QFilter lotNumberFilter = null;
        if (StringUtils.isNotEmpty(lotNumber)) {
            // When no item is selected, this number filter is the only condition, so lots with
            // this number are matched across all items.
            lotNumberFilter = new QFilter("number", "=", lotNumber);
            filterList.add(lotNumberFilter);
        }
        DynamicObjectCollection lotDynObjColl = null;
        if (!CommonUtils.isNull(filterList)) {
            lotDynObjColl = QueryServiceHelper.query("ococic_lot", String.join(",","number","id","auxptyid",
                    OcocicLotConst.EF_lotdate_productdate,OcocicLotConst.EF_lotdate_expiredate), filterList.toArray(new QFilter[filterList.size()]));
        }
        if (lotDynObjColl == null || lotDynObjColl.isEmpty()) {
            this.getModel().setValue("lotnumberid", null);
        } else {
            // If several lots match, the first row returned is used, and the query sets no sort
            // order.
            DynamicObject lotDynObj = lotDynObjColl.get(0);
            this.getModel().setValue("lotnumberid", lotDynObj.getLong("id"));
            this.getModel().setValue("productdate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_productdate));
            this.getModel().setValue("expiredate", lotDynObj.getDate(OcocicLotConst.EF_lotdate_expiredate));

        }
    }
}
