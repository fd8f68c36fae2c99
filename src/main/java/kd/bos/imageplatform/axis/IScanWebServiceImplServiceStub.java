/*
 * 影像扫描 Web 服务（.asmx）的客户端：每个操作发一次 SOAP 请求到构造时给出的端点，
 * 读出应答里的 <操作名>Result 元素。请求类收集参数，应答类只带这个结果。
 */
package kd.bos.imageplatform.axis;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no state apart from the endpoint; each public operation builds one request, posts it and
 * returns only the text of its result element, and faults and HTTP errors surface as
 * RemoteException.
 */
public class IScanWebServiceImplServiceStub {

    /**
     * Serves both as the namespace of the operation element and as the prefix of the SOAPAction.
     */
    public static final String NAMESPACE = "http://tempuri.org/";

    private final String endpoint;

    public IScanWebServiceImplServiceStub(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns a response even when the result element is absent, and its getter then gives null.
     */
    public GetScanHomeUrlResponse getScanHomeUrl(GetScanHomeUrl request) throws RemoteException {
        return new GetScanHomeUrlResponse(invoke(request));
    }

    public RejectImageResponse rejectImage(RejectImage request) throws RemoteException {
        return new RejectImageResponse(invoke(request));
    }

    public CanCel_RejectImageResponse canCel_RejectImage(CanCel_RejectImage request) throws RemoteException {
        return new CanCel_RejectImageResponse(invoke(request));
    }

    public GetViewUrl2ReScanResponse getViewUrl2ReScan(GetViewUrl2ReScan request) throws RemoteException {
        return new GetViewUrl2ReScanResponse(invoke(request));
    }

    public DestroyBillImageResponse destroyBillImage(DestroyBillImage request) throws RemoteException {
        return new DestroyBillImageResponse(invoke(request));
    }

    /**
     * The request class's simple name is the operation on the wire, so renaming a request class
     * changes what is called; for RejectImage the SOAPAction is NAMESPACE followed by RejectImage,
     * and the answer is read from RejectImageResult.
     */
    private String invoke(Request request) throws RemoteException {
        String operation = request.getClass().getSimpleName();
        // No SOAP header is sent, and the first element with the result's local name anywhere in
        // the reply is taken.
        return SoapTransport.text(SoapTransport.call(endpoint, NAMESPACE + operation, null, operation, NAMESPACE,
                request.args), operation + "Result");
    }

    /** 请求：类名即操作名，参数按设置顺序发送 */
    abstract static class Request {
        /**
         * Insertion order is the element order in the body; calling a setter twice replaces the
         * value but keeps its first position, a parameter never set is left out, and a null value
         * is sent as xsi:nil.
         */
        final Map<String, Object> args = new LinkedHashMap<>();
    }

    /**
     * Six optional inputs; the three boolean switches are sent as the text true or false.
     */
    public static class GetScanHomeUrl extends Request {
        public void setScanUserID(String value) {
            args.put("ScanUserID", value);
        }

        public void setScanLocation(String value) {
            args.put("ScanLocation", value);
        }

        public void setAllowShowAnnotation(boolean value) {
            args.put("AllowShowAnnotation", value);
        }

        public void setAllowHideMask(boolean value) {
            args.put("AllowHideMask", value);
        }

        public void setAllowEditAnnotationMask(boolean value) {
            args.put("AllowEditAnnotationMask", value);
        }

        public void setLanguage(String value) {
            args.put("Language", value);
        }
    }

    public static class RejectImage extends Request {
        public void setBarcodeno(String value) {
            args.put("Barcodeno", value);
        }

        public void setReScanPerson(String value) {
            args.put("ReScanPerson", value);
        }

        public void setReScanMsg(String value) {
            args.put("ReScanMsg", value);
        }
    }

    /**
     * The mixed case and the underscore in the class name are part of the request element and of
     * the SOAPAction.
     */
    public static class CanCel_RejectImage extends Request {
        public void setBarcodeno(String value) {
            args.put("Barcodeno", value);
        }

        public void setOperationUser(String value) {
            args.put("OperationUser", value);
        }
    }

    public static class GetViewUrl2ReScan extends Request {
        public void setViewUserID(String value) {
            args.put("ViewUserID", value);
        }

        public void setViewUserName(String value) {
            args.put("ViewUserName", value);
        }

        public void setImageNo(String value) {
            args.put("ImageNo", value);
        }

        public void setAllowEditAnnotationMask(boolean value) {
            args.put("AllowEditAnnotationMask", value);
        }

        public void setAllowHideMask(boolean value) {
            args.put("AllowHideMask", value);
        }

        public void setAllowShowAnnotation(boolean value) {
            args.put("AllowShowAnnotation", value);
        }

        public void setLanguage(String value) {
            args.put("Language", value);
        }

        public void setIsCanRescan(boolean value) {
            args.put("IsCanRescan", value);
        }
    }

    /**
     * Takes only the barcode; the response carries the service's result text unchanged.
     */
    public static class DestroyBillImage extends Request {
        public void setBarcodeno(String value) {
            args.put("Barcodeno", value);
        }
    }

    /**
     * The response constructors are package-private, so only this stub creates them; each getter
     * returns the raw result text, which may be null.
     */
    public static class GetScanHomeUrlResponse {
        private final String result;

        GetScanHomeUrlResponse(String result) {
            this.result = result;
        }

        /**
         * The getter name is get followed by the result element name GetScanHomeUrlResult, which
         * is why Get appears twice.
         */
        public String getGetScanHomeUrlResult() {
            return result;
        }
    }

    public static class RejectImageResponse {
        private final String result;

        RejectImageResponse(String result) {
            this.result = result;
        }

        public String getRejectImageResult() {
            return result;
        }
    }

    public static class CanCel_RejectImageResponse {
        private final String result;

        CanCel_RejectImageResponse(String result) {
            this.result = result;
        }

        public String getCanCel_RejectImageResult() {
            return result;
        }
    }

    public static class GetViewUrl2ReScanResponse {
        private final String result;

        GetViewUrl2ReScanResponse(String result) {
            this.result = result;
        }

        public String getGetViewUrl2ReScanResult() {
            return result;
        }
    }

    public static class DestroyBillImageResponse {
        private final String result;

        DestroyBillImageResponse(String result) {
            this.result = result;
        }

        public String getDestroyBillImageResult() {
            return result;
        }
    }
}
