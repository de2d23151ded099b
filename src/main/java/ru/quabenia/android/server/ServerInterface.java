/*
 * Each public method builds a SoapObject named after a service operation, adds its named
 * arguments, and passes it to call. call sends the request through HttpTransportSE and returns the
 * response as a SoapObject. A SOAP fault becomes a ServerException subclass chosen by
 * faultException; any other failure is wrapped in a plain ServerException. The methods that only
 * change data ignore the answer, so their success is simply the absence of an exception.
 */
package ru.quabenia.android.server;

import android.content.Context;

import java.util.ArrayList;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Client of the site's SOAP web service: accounts, firm responses and firm photos. A refusal of the
 * service arrives as a SOAP fault and is thrown as the matching ServerException subclass; a
 * service that cannot be reached gives a plain ServerException.
 */
public class ServerInterface {
	private final static String CONNECTION_URL = "http://service.citymap.example/ws/";
	/**
	 * The namespace equals the endpoint, so the SOAPAction built in call is the endpoint followed
	 * by the operation name.
	 */
	private final static String NAMESPACE = CONNECTION_URL;

	private static ServerInterface sInterface;

	/**
	 * One shared instance, created on the first call; the method is synchronized so two first
	 * calls cannot make two. The context is not used.
	 */
	public static synchronized ServerInterface getInterface(Context context) {
		if (sInterface == null) {
			sInterface = new ServerInterface();
		}
		return sInterface;
	}

	private SoapObject call(SoapObject request) throws ServerException {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();
		envelope.setOutputSoapObject(request);
		try {
			new HttpTransportSE(CONNECTION_URL).call(NAMESPACE + request.getName(), envelope);
			// The cast requires a complex answer; a primitive one throws ClassCastException, which
			// the general catch turns into a plain ServerException.
			return (SoapObject) envelope.getResponse();
		} catch (SoapFault fault) {
			throw faultException(fault);
		} catch (Exception ex) {
			throw new ServerException("Ошибка обращения к серверу: " + request.getName(), ex);
		}
	}

	/**
	 * The fault string names the reason of the refusal.
	 */
	private static ServerException faultException(SoapFault fault) {
		// The fault string is matched exactly and case-sensitively. An unknown or null reason
		// gives a plain ServerException carrying that string as its message.
		String reason = fault.faultstring;
		if ("MessageTooShort".equals(reason))
			return new MessageTooShortException();
		if ("MessageTooLong".equals(reason))
			return new MessageTooLongException();
		if ("IncorrectMail".equals(reason))
			return new MessageToIncorrectMail();
		if ("AlreadyUsedMail".equals(reason))
			return new MessageToAlreadyUsedMail();
		if ("ErrorReg".equals(reason))
			return new MessageToErrorReg();
		return new ServerException(reason);
	}

	/**
	 * The user id, or null when the service does not accept the login and password.
	 */
	public Integer getSiteUser(String login, String password) throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "getSiteUser");
		request.addProperty("login", login);
		request.addProperty("password", password);
		String id = SoapUtils.stringProperty(call(request), "id");
		// A non-numeric id throws NumberFormatException, which is not a ServerException.
		return id == null ? null : Integer.valueOf(id);
	}

	public void register(String email, String password, String firstName, String secondName,
			int sex, String town, String address, String workPlace) throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "register");
		request.addProperty("email", email);
		request.addProperty("password", password);
		request.addProperty("firstName", firstName);
		request.addProperty("secondName", secondName);
		request.addProperty("sex", sex);
		request.addProperty("town", town);
		request.addProperty("address", address);
		request.addProperty("workPlace", workPlace);
		call(request);
	}

	/**
	 * Pages are counted from 1.
	 */
	public FirmResponses getFirmResponses(int firmId, int page, int perPage) throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "getFirmResponses");
		request.addProperty("firmId", firmId);
		request.addProperty("page", page);
		request.addProperty("perPage", perPage);
		return FirmResponses.fromSoapObject(call(request));
	}

	/**
	 * officeId may be null when the response is about the firm as a whole.
	 */
	public void addFirmResponse(String login, String password, int firmId, String text, int rating,
			Integer officeId) throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "addFirmResponse");
		request.addProperty("login", login);
		request.addProperty("password", password);
		request.addProperty("firmId", firmId);
		request.addProperty("text", text);
		request.addProperty("rating", rating);
		// Added even when null.
		request.addProperty("officeId", officeId);
		call(request);
	}

	public void deleteFirmResponse(String login, String password, int responseId) throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "deleteFirmResponse");
		request.addProperty("login", login);
		request.addProperty("password", password);
		request.addProperty("responseId", responseId);
		call(request);
	}

	public ArrayList<PhotoInfo> getFirmPhotos(int firmId) throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "getFirmPhotos");
		request.addProperty("firmId", firmId);
		SoapObject answer = call(request);
		ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
		PropertyInfo pi = new PropertyInfo();
		// The answer may hold other properties; only the ones named "photo" become PhotoInfo, in
		// answer order, and the same PropertyInfo is refilled for each index. With no photos the
		// list is empty.
		for (int i = 0; i < answer.getPropertyCount(); i++) {
			answer.getPropertyInfo(i, pi);
			if (pi.name.equals("photo"))
				list.add(PhotoInfo.fromSoapObject((SoapObject) answer.getProperty(i)));
		}
		return list;
	}

	/**
	 * image holds the JPEG data.
	 */
	public void addFirmPhoto(String login, String password, int firmId, byte[] image, String title)
			throws ServerException {
		SoapObject request = new SoapObject(NAMESPACE, "addFirmPhoto");
		request.addProperty("login", login);
		request.addProperty("password", password);
		request.addProperty("firmId", firmId);
		request.addProperty("image", image);
		request.addProperty("title", title);
		call(request);
	}
}
