package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Builds the answer to a SOAP GET request of the SecPKI API: the WSDL document naming the URL the
 * SOAP requests are posted to and, where given, the app servers allowed to use it.
 */
public final class SoapResponseBuilder {

	private SoapResponseBuilder() {
	}

	public static HttpResponse build(String soapUrl, String[] allowedAppServerIds) {
		StringBuilder wsdl = new StringBuilder();
		wsdl.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		wsdl.append("<definitions name=\"SecPKI\" targetNamespace=\"urn:SecPKI\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\"")
				.append(" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"urn:SecPKI\">\n");
		if (null != allowedAppServerIds) {
			wsdl.append("  <documentation>");
			for (int i = 0; i < allowedAppServerIds.length; i++) {
				wsdl.append(i == 0 ? "" : ",").append(StringUtils.escapeXml(allowedAppServerIds[i].trim()));
			}
			wsdl.append("</documentation>\n");
		}
		wsdl.append("  <service name=\"SecPKI\">\n");
		wsdl.append("    <port name=\"SecPKIPort\" binding=\"tns:SecPKIBinding\">\n");
		wsdl.append("      <soap:address location=\"").append(StringUtils.escapeXml(soapUrl)).append("\"/>\n");
		wsdl.append("    </port>\n  </service>\n</definitions>\n");
		return new HttpResponse(wsdl.toString().getBytes(StandardCharsets.UTF_8), "SecPKI.wsdl");
	}
}
