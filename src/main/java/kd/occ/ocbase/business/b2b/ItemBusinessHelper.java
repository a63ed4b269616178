/*
 * Narrows a list of item ids to those that the current user has a row for in the given attention
 * entity.
 */
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品业务
 */
public class ItemBusinessHelper {

    /** 这些商品中当前用户关注的商品 */
    public static List<Long> queryAttentionItemIds(String entity, String itemField, List<Long> itemIds) {
        List<Long> attentionIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, itemField, new QFilter[] {
                new QFilter(itemField, "in", itemIds), new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            // Deduplicates with a linear contains check and keeps first-seen order; rows [5,5,7]
            // give [5,7].
            if (!attentionIds.contains(row.getLong(itemField))) {
                attentionIds.add(row.getLong(itemField));
            }
        }
        return attentionIds;
    }
}
