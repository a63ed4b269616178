/*
 * Lets the user pick serial numbers for one delivery entry and hands the picked ids back to the
 * form that opened this one. Before binding, initSN rebuilds the card entry from serial records
 * that the stock service lists for the deliveryBillId and deliveryEntryId passed in as custom
 * params. Then getSelectRows marks rows whose id is in the passed SNIdList. The selectall checkbox
 * and row clicks keep each other in step. On close, the ids of the selected rows are returned to
 * the parent.
 */
package kd.occ.ocdma.formplugin.order;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.enums.SnStatusEnum;
import kd.occ.ocepfp.common.util.CollectionUtil;

public class SaleOrderSignSNPlugin extends OcdmaFormMobPlugin implements RowClickEventListener {

    private static final String SELECT_ALL = "selectall";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);

        final CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        entryEntity.addRowClickListener(this);

    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        // The entry must be rebuilt before getSelectRows reads it, because getSelectRows matches
        // against the rows created here.
        initSN();

        int[] selectRows = this.getSelectRows();
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        // With no rows and no preselected ids, both sides are 0, so the checkbox is still ticked.
        if(entryRowCount == selectRows.length){
            super.setValue(SELECT_ALL, true, false);
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        final CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);

        int[] selectRows = getSelectRows();
        // Selection is applied here, not in beforeBindData, because it goes to the card entry
        // control after the data is bound.
        cardEntry.selectRows(selectRows, 0);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // triggerChangeEvent is inherited from the base plugin; when it is false the change is
        // ignored and the rows are not touched.
        if (!triggerChangeEvent) return;
        String key = e.getProperty().getName();
        switch (key) {
            case SELECT_ALL: {
                boolean selectAll = (Boolean) this.getModel().getValue(SELECT_ALL);
                if(selectAll){
                    this.selectAllEntry(ENTRYENTITY);
                }else {
                    this.unSelectAllEntry(ENTRYENTITY);
                }
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt){
        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);

        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        int selectRowCount = entryEntity.getSelectRows().length;
        // Keeps the checkbox in step with the control's current selection after each click: ticked
        // only when every row is selected.
        if(entryRowCount == selectRowCount){
            super.setValue(SELECT_ALL, true, false);
        }else {
            super.setValue(SELECT_ALL, false, false);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = cardEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Long> selectIdList = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(index);
            // Each selected row index maps to its entry row, and the id stored by initSN is
            // collected. If nothing is selected, an empty list is returned.
            selectIdList.add(dynamicObject.getLong("id"));
        }

        this.getView().returnDataToParent(selectIdList);

    }

    /**
     * 初始化SN
     */
    private void initSN() {
        IDataModel model = this.getModel();
        // Clearing first makes the new rows start at index 0, so each index from
        // batchCreateNewEntryRow is also a valid position in SNInfoList.
        model.deleteEntryData(ENTRYENTITY);

        DynamicObjectCollection SNInfoList = getSNInfoList();
        if(SNInfoList.size() == 0){
            return;
        }

        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, SNInfoList.size());
        for(int index : indexes){
            DynamicObject SNInfo = SNInfoList.get(index);

            DynamicObject dataObject = this.getRowInfo(ENTRYENTITY, index);
            // 获取当前单据体行数据
            dataObject.set("number", SNInfo.getString("number"));
            // Only number and id are copied; the queried itemid.name is not placed on the row.
            dataObject.set("id", SNInfo.getString("id"));
        }
    }

    /**
     * 获取已选中的行索引
     * @return 行索引
     */
    private int[] getSelectRows(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> SNIdList = (List<Long>)customParams.get("SNIdList");
        if(CollectionUtil.isNotNull(SNIdList)){
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
            List<Integer> selectedRows = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if(SNIdList.contains(dynamicObject.getLong("id"))){
                    // seq is 1-based, so subtracting 1 gives the row index; a row with seq 3
                    // becomes index 2.
                    selectedRows.add(dynamicObject.getInt("seq") -1);
                }
            }
            return selectedRows.stream().mapToInt(Integer::intValue).toArray();
        }
        // When there is no usable SNIdList, no row is preselected.
        return new int[0];
    }

    private DynamicObjectCollection getSNInfoList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both ids arrive as strings in the custom params and are parsed here; a missing or
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        long deliveryBillId = Long.parseLong((String) customParams.get("deliveryBillId"));
        long deliveryEntryId = Long.parseLong((String) customParams.get("deliveryEntryId"));

        List<String> snIdList = (List<String>)DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                "StockService", "getDeliverySerialList", new Object[]{deliveryBillId, deliveryEntryId});

        QFilter filter = new QFilter("id", "in", CollectionUtil.convertToLong(snIdList));
        // Only serials whose status is ONWAY or CHANNELOUTSTOCK are kept, even if the service
        // listed others.
        filter.and("snstatus", "in", new String[]{SnStatusEnum.ONWAY.getValue(), SnStatusEnum.CHANNELOUTSTOCK.getValue()});

        return QueryServiceHelper.query("ococic_snmainfile", "id,number,itemid.name", filter.toArray());
    }

}
