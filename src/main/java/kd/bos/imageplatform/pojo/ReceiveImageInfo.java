/*
 * Holds what a scan sends back about a received image: image and bill numbers, the scan client's
 * IP, the scan time and user, a service unit, a rescan type, a page count and a scanner type. It
 * overrides the base class's image and bill number accessors so that they read and write the
 * fields kept here.
 */
package kd.bos.imageplatform.pojo;

public class ReceiveImageInfo extends BaseImageInfo {
    /**
     * Because the overridden accessors use these fields, imageNo and billNo start as empty strings
     * rather than null.
     */
    private String imageNo = "";
    private String billNo = "";
    /**
     * The scan client, time and user fields have no initializer and stay null until set.
     */
    private String scanClientIP;
    private String scanTime;
    private String scanUserID;

    @Override
    public String getImageNo() {
        return imageNo;
    }

    @Override
    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    @Override
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * sscUnit and resCanType start as empty strings, pageCount at 0 and scannerType as null.
     */
    private String sscUnit = "";
    private String resCanType = "";
    private int pageCount = 0;
    private String scannerType;

    public String getResCanType() {
        return resCanType;
    }

    public void setResCanType(String resCanType) {
        this.resCanType = resCanType;
    }

    public String getSscUnit() {
        return sscUnit;
    }

    public void setSscUnit(String sscUnit) {
        this.sscUnit = sscUnit;
    }

    public String getScanClientIP() {
        return scanClientIP;
    }

    public void setScanClientIP(String scanClientIP) {
        this.scanClientIP = scanClientIP;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public String getScanUserID() {
        return scanUserID;
    }

    public void setScanUserID(String scanUserID) {
        this.scanUserID = scanUserID;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getScannerType() {
        return scannerType;
    }

    public void setScannerType(String scannerType) {
        this.scannerType = scannerType;
    }
}
