// J10：扫描端取影像信息（XML 应答，FPY 扫描端多带单据类型名与公司）与扫描首页地址
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class J10ScanClientTest {

    @Test
    void imageInfoXmlAnswersKnownAndUnknownNumbers() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("IM&1");
        f.map(f.bill, no, "0", false);

        // The request lists a known number, with its ampersand escaped as &amp; and with a newline
        // and tab between elements, and an unknown number.
        String xml = new ImageServiceImpl().getImageInfo("<ImageList>\n\t<Image><imageNo>" + no.replace("&", "&amp;")
                + "</imageNo></Image><Image><imageNo>NONE</imageNo></Image></ImageList>");

        // A known number gets applier data, bill number, bill type and selfCreated true, with the
        // child tags in alphabetical order and the ampersand escaped again in the answer.
        assertTrue(xml.contains("<Image><applier>zhang</applier><applierCompany>总部</applierCompany><applierEmail>z@x.cn</applierEmail>"
                + "<applierName>张三</applierName><billNumber>B" + f.bill + "</billNumber><billtype>sample_bill</billtype><imageNo>"
                + no.replace("&", "&amp;") + "</imageNo><selfCreated>true</selfCreated></Image>"), xml);
        // An unknown number echoes the number with selfCreated false and no bill data.
        assertTrue(xml.contains("<Image><imageNo>NONE</imageNo><selfCreated>false</selfCreated></Image>"), xml);
    }

    @Test
    void fpyScanClientGetsBillTypeNameAndCompany() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("IM2");
        f.map(f.bill, no, "0", false);

        // isFPY set to 1 marks the request as coming from the FPY scan client.
        String xml = new ImageServiceImpl().getImageInfo("<ImageList><Image><imageNo>" + no + "</imageNo><isFPY>1</isFPY></Image></ImageList>");

        // The FPY answer adds the company number, the applier's user name and the bill type's
        // display name.
        assertTrue(xml.contains("<applierCompanyNum>root</applierCompanyNum>"), xml);
        assertTrue(xml.contains("<applierUserName>zhang</applierUserName>"), xml);
        assertTrue(xml.contains("<billTypeName>示例单据</billTypeName>"), xml);
    }

    @Test
    void scanHomeUrlComesFromTheEnabledSystem() {
        new ServiceFixture();
        // The last argument becomes the language query parameter of the home page address.
        String url = new ImageServiceImpl().getScanHomeUrl("p1", "loc", true, false, false, "zh_CN");
        assertTrue(url.endsWith("/view/home?language=zh_CN"), url);
    }
}
