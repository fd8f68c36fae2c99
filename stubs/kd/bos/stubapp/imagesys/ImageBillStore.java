// 外部影像系统替身的影像单据库（进程内、所有协议与 IMC 应用共用一份）：
// 推送建单、退扫与取消退扫改状态、审核、可归档、删除；扫描端上传的文件也记在单据上
package kd.bos.stubapp.imagesys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImageBillStore {

    /** 单据状态 */
    public static final String CREATED = "created";
    public static final String REJECTED = "rejected";
    public static final String AUDITED = "audited";

    /** 操作结果：成功、影像编码不存在、当前状态不允许 */
    public enum Outcome { OK, UNKNOWN, STATE }

    /** 文件类别：封面不算票据，其余依次为电子发票、纸质发票、附件、海外票据 */
    public static final String[] CATEGORIES = {"cover", "electronicInvoice", "paperInvoice", "attachment", "overSeaInvoice"};

    private static final ImageBillStore INSTANCE = new ImageBillStore();

    private final Map<String, ImageBill> bills = new ConcurrentHashMap<>();
    private final Map<String, ImageFile> files = new ConcurrentHashMap<>();
    private final AtomicLong fileSeq = new AtomicLong(1000);

    public static ImageBillStore get() {
        return INSTANCE;
    }

    /** 建单或更新单据信息（推送、启动流程）；attrs 中为空的值不覆盖已有值 */
    public synchronized ImageBill push(String imageNo, Map<String, ?> attrs) {
        ImageBill bill = bills.computeIfAbsent(imageNo, k -> new ImageBill());
        if (attrs != null) {
            attrs.forEach((k, v) -> {
                if (v != null && !String.valueOf(v).isEmpty()) {
                    bill.attrs.put(k, String.valueOf(v));
                }
            });
        }
        return bill;
    }

    public ImageBill find(String imageNo) {
        return imageNo == null ? null : bills.get(imageNo);
    }

    /** 退扫：已退扫的单据不能再退 */
    public synchronized Outcome reject(String imageNo) {
        ImageBill bill = find(imageNo);
        if (bill == null) {
            return Outcome.UNKNOWN;
        }
        if (REJECTED.equals(bill.state)) {
            return Outcome.STATE;
        }
        bill.stateBeforeReject = bill.state;
        bill.state = REJECTED;
        return Outcome.OK;
    }

    /** 取消退扫：只有退扫中的单据可以，回到退扫前的状态 */
    public synchronized Outcome cancelReject(String imageNo) {
        ImageBill bill = find(imageNo);
        if (bill == null) {
            return Outcome.UNKNOWN;
        }
        if (!REJECTED.equals(bill.state)) {
            return Outcome.STATE;
        }
        bill.state = bill.stateBeforeReject;
        return Outcome.OK;
    }

    /** 审核：退扫中的单据不能审核 */
    public synchronized Outcome audit(String imageNo) {
        ImageBill bill = find(imageNo);
        if (bill == null) {
            return Outcome.UNKNOWN;
        }
        if (REJECTED.equals(bill.state)) {
            return Outcome.STATE;
        }
        bill.state = AUDITED;
        return Outcome.OK;
    }

    public synchronized Outcome enableArchive(String imageNo) {
        ImageBill bill = find(imageNo);
        if (bill == null) {
            return Outcome.UNKNOWN;
        }
        bill.archivable = true;
        return Outcome.OK;
    }

    public synchronized Outcome delete(String imageNo) {
        ImageBill bill = imageNo == null ? null : bills.remove(imageNo);
        if (bill == null) {
            return Outcome.UNKNOWN;
        }
        bill.files.forEach(f -> files.remove(f.fileId));
        return Outcome.OK;
    }

    /**
     * 扫描端上传一个文件到单据
     *
     * @param category CATEGORIES 之一
     * @param resource 来源：collect（影像采集）、resource_attach_panel 或 service_sync（附件区）
     */
    public synchronized ImageFile addFile(String imageNo, String fileName, String category, String resource, byte[] content) {
        ImageBill bill = find(imageNo);
        if (bill == null) {
            throw new IllegalArgumentException("影像编码不存在：" + imageNo);
        }
        ImageFile file = new ImageFile(String.valueOf(fileSeq.incrementAndGet()), fileName, category, resource, content);
        bill.files.add(file);
        files.put(file.fileId, file);
        return file;
    }

    public ImageFile file(String fileId) {
        return fileId == null ? null : files.get(fileId);
    }

    public static class ImageBill {
        private final Map<String, String> attrs = new ConcurrentHashMap<>();
        private final List<ImageFile> files = new ArrayList<>();
        private volatile String state = CREATED;
        private volatile String stateBeforeReject;
        private volatile boolean archivable;

        public String getState() {
            return state;
        }

        public boolean isArchivable() {
            return archivable;
        }

        /** 推送时带来的单据信息（如 billid、billno、orgid） */
        public String attr(String key) {
            return attrs.get(key);
        }

        public synchronized List<ImageFile> getFiles() {
            return new ArrayList<>(files);
        }
    }

    public static class ImageFile {
        private final String fileId;
        private final String fileName;
        private final String category;
        private final String resource;
        private final byte[] content;

        ImageFile(String fileId, String fileName, String category, String resource, byte[] content) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.category = category;
            this.resource = resource;
            this.content = content;
        }

        public String getFileId() {
            return fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getCategory() {
            return category;
        }

        public String getResource() {
            return resource;
        }

        public byte[] getContent() {
            return content;
        }

        /** 类别序号：封面 0，其余从 1 起 */
        public int categoryIndex() {
            for (int i = 0; i < CATEGORIES.length; i++) {
                if (CATEGORIES[i].equals(category)) {
                    return i;
                }
            }
            return 0;
        }
    }
}
