/*
 * 影像映射（task_billimagemap）的查找：按影像编码、影像编码集合、单据 id、异构单据 id 加载映射行。
 * 加载出的对象可直接修改后保存。
 */
package kd.bos.imageplatform.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillImageFacade {

	private static final String BILL_IMAGE_MAP = "task_billimagemap";

	/** 影像就绪、状态变更、回写单据与推进工作流要读写的字段 */
	private static final String SELECT_FIELDS = "id,billid,billtype,billnumber,imagenumber,imagestate,creator,creatororgid,"
			+ "orgname,creatoraccount,creatorname,wfprocessingid,scanclientip,scantime,scanuserid,pagecount,"
			+ "nextscanuserid,needimagescan,heterogeneid,sourcesys,billfieldmap,createbyxh,createtime,modifier,modifytime";

	/**
	 * 按影像编码加载映射行，没有时为空数组。
	 */
	public DynamicObject[] getMapObjbyImageNo(String imageNo) {
		// Every row with this image code is returned, so the array can hold more than one row.
		// Each row can be changed and then saved.
		return BusinessDataServiceHelper.load(BILL_IMAGE_MAP, SELECT_FIELDS,
				new QFilter[] { new QFilter("imagenumber", "=", imageNo) });
	}

	/**
	 * 按一组影像编码加载映射行。
	 */
	public DynamicObject[] getBillImageMapByImageNoSet(Set<String> imageNoSet) {
		// The set is matched with an in filter. SSCImageHandler passes the key set of its state
		// map, so one query covers all the image codes.
		return BusinessDataServiceHelper.load(BILL_IMAGE_MAP, SELECT_FIELDS,
				new QFilter[] { new QFilter("imagenumber", "in", imageNoSet) });
	}

	/**
	 * 按单据 id 加载映射行，没有时为 null。
	 */
	public DynamicObject getBillImageMapByBillId(String billId) {
		// loadSingle returns one row, so use this only where the bill id selects a single mapping
		// row.
		return BusinessDataServiceHelper.loadSingle(BILL_IMAGE_MAP, SELECT_FIELDS,
				new QFilter[] { new QFilter("billid", "=", billId) });
	}

	/**
	 * 按异构单据 id 加载映射行，没有时为 null。
	 */
	public DynamicObject getBillImageMapByHeteroGeneId(String heteroGeneId) {
		// This is the same lookup as by bill id, but it is keyed on heterogeneid.
		return BusinessDataServiceHelper.loadSingle(BILL_IMAGE_MAP, SELECT_FIELDS,
				new QFilter[] { new QFilter("heterogeneid", "=", heteroGeneId) });
	}
}
