/*
 * Talks to the back office over HTTP. RestCall builds a URL-encoded form body, POSTs it, and
 * returns the raw response text with an error code; Call and ToSyncResult turn that into a
 * beSyncResult by reading Result.Code, Message and Data from the JSON envelope. The
 * authentication, version, push, upload, download and report methods mostly just assemble
 * parameter lists, several of them starting from DeviceParams, and some then store parts of the
 * answer in the Registry or the local Users table. UploadData_SOAP, uploadFile and downloadFile
 * open their own connections and map HTTP and I/O failures onto the same result codes.
 */
package synchronization;

import binaries.beBinary;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Utilities;

/**
 * Client of the back office. Every call is an HTTP POST of form parameters to
 * {base}/{controller}/{method}; the office answers with a JSON envelope
 * {"Result":{"Code":1,"Message":""},"Data":...} where Code 1 means OK. The base is the
 * AppRestURL attribute (R.string.app_restURL); reports use coreAppInfo.GetRestUrl() (REPORTURL).
 */
public class MobileSync {
	/**
	 * Path segment placed after the base URL for every REST call here, including uploadFile and
	 * GetModuleInfo.
	 */
	public static final String CONTROLLER = "MobileSync";
	/**
	 * Connect timeout in milliseconds, the same for every connection; the read timeout is the
	 * public ReadTimeout below.
	 */
	private static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Read timeout in milliseconds; SyncAgent.Download sets it on its own instance, so each
	 * instance can use a different value.
	 */
	public int ReadTimeout = 30000;

	public enum enumAuthenticationMode {
		USER_CREDENTIALS, USER_TOKEN, RFID_TAG
	}

	/**
	 * Never throws. No network, I/O failures, non-200 answers and other exceptions all come back
	 * as an ErrorCode with a Message, and Data and Result hold the response body only on HTTP 200.
	 */
	public beRestCallResult RestCall(String baseUrl, String controller, String method, ArrayList<beRestParam> params) {
		beRestCallResult result = new beRestCallResult();
		HttpURLConnection con = null;
		try {
			// Checked before any connection is opened, so with no active network the call returns
			// CONNECTION_DISABLED at once; ToSyncResult maps that to CONNECTIONERROR, the same as
			// a failed connection.
			if (!SyncAgent.NetworkAvailable(Registry.GetInstance())) {
				result.ErrorCode = beRestCallResult.enumErrorCode.CONNECTION_DISABLED;
				result.Message = "No network connection";
				return result;
			}

			StringBuilder body = new StringBuilder();
			for (beRestParam param : params) {
				if (body.length() > 0)
					body.append('&');
				// A null value is sent as an empty field. Example: Name Login and Value "a b&c"
				// give Login=a+b%26c, and further parameters are joined with '&'.
				body.append(URLEncoder.encode(param.Name, "UTF-8")).append('=').append(URLEncoder.encode(param.Value == null ? "" : param.Value, "UTF-8"));
			}
			// The length comes from the encoded bytes, not the string, because
			// setFixedLengthStreamingMode needs the byte count and UTF-8 can use several bytes per
			// character.
			byte[] bytes = body.toString().getBytes("UTF-8");

			con = (HttpURLConnection) new URL(BuildUrl(baseUrl, controller + "/" + method)).openConnection();
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(ReadTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setFixedLengthStreamingMode(bytes.length);
			OutputStream os = con.getOutputStream();
			os.write(bytes);
			os.close();

			// getResponseCode sends the request and waits for the status; any status other than
			// 200, other 2xx codes included, becomes REQUEST_EXCEPTION.
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				result.Data = new String(Utilities.readAll(con.getInputStream()), "UTF-8");
				result.Result = result.Data;
				result.ErrorCode = beRestCallResult.enumErrorCode.OK;
			} else {
				result.ErrorCode = beRestCallResult.enumErrorCode.REQUEST_EXCEPTION;
				result.Message = "HTTP " + code;
			}
		} catch (IOException ex) {
			result.ErrorCode = beRestCallResult.enumErrorCode.CONNECTION_ERROR;
			// Some IOExceptions carry no message, so the class name is used instead and Message is
			// never null here.
			result.Message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "RestCall");
			result.ErrorCode = beRestCallResult.enumErrorCode.REQUEST_EXCEPTION;
			result.Message = ex.getMessage() == null ? "" : ex.getMessage();
		} finally {
			// con is still null after the early return for no network, hence the check.
			if (con != null)
				con.disconnect();
		}
		return result;
	}

	/**
	 * On OK the user (password hash as Encryption.Encrypt gives it) is written to the local Users
	 * table, and the unit the office links to this device, if any, is stored in the Registry.
	 */
	public beSyncResult AuthenticateRemotely(String login, String password, boolean userFirstSync, boolean deviceFirstSync) {
		// DeviceParams supplies AppID, DeviceID and the current UserID attribute ahead of the
		// credentials, and Call sends them to the AppRestURL base.
		ArrayList<beRestParam> params = DeviceParams();
		params.add(new beRestParam("Login", login));
		params.add(new beRestParam("Password", password));
		params.add(new beRestParam("UserFirstSync", userFirstSync ? "1" : "0"));
		params.add(new beRestParam("DeviceFirstSync", deviceFirstSync ? "1" : "0"));
		beSyncResult result = Call("AuthenticateRemotely", params);
		try {
			if (result.Result == beSyncResult.enumSyncResult.OK) {
				// result.Data is the envelope's Data member as text: an object with a required
				// User and an optional Unit.
				JSONObject data = new JSONObject(result.Data);
				// SaveDownloadedRows takes an array, so the single user is wrapped in a
				// one-element array.
				JSONArray users = new JSONArray();
				users.put(data.getJSONObject("User"));
				new daSync().SaveDownloadedRows("Users", users);

				// A missing or JSON-null Unit leaves the Registry's unit values untouched. When
				// Unit is present, UnitID is required, the other fields default to empty strings,
				// and HasMPC is true only for the value 1.
				if (data.has("Unit") && !data.isNull("Unit")) {
					JSONObject unit = data.getJSONObject("Unit");
					Registry registry = Registry.GetInstance();
					registry.SetUnitID(unit.getInt("UnitID"));
					registry.SetUnitName(unit.optString("Name", ""));
					registry.SetSerialNumber(unit.optString("SerialNumber", ""));
					registry.SetHasMPC(unit.optInt("HasMPC", 0) == 1);
					registry.SetStrUnitID(unit.optString("StrUnitID", ""));
					registry.SetLoadNumber(unit.optString("LoadNumber", ""));
				}
			}
		} catch (Exception ex) {
			// A parse or save failure turns an OK from the office into FAILED, so callers do not
			// get OK when this local step threw.
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "AuthenticateRemotely");
			result.Result = beSyncResult.enumSyncResult.FAILED;
		}
		return result;
	}

	/**
	 * On OK the token the provisioning calls need is kept in the session attribute
	 * "ProvisioningToken".
	 */
	public beSyncResult AuthenticateForProvisioning(String login, String password) {
		ArrayList<beRestParam> params = DeviceParams();
		params.add(new beRestParam("Login", login));
		params.add(new beRestParam("Password", password));
		beSyncResult result = Call("AuthenticateForProvisioning", params);
		try {
			// The token is stored only on OK; a missing Token member throws, and the result
			// becomes FAILED.
			if (result.Result == beSyncResult.enumSyncResult.OK)
				Registry.GetInstance().SetAttribute("ProvisioningToken", new JSONObject(result.Data).getString("Token"));
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "AuthenticateForProvisioning");
			result.Result = beSyncResult.enumSyncResult.FAILED;
		}
		return result;
	}

	/**
	 * Reports the installed version on its own thread (the caller is on the main thread and needs
	 * no answer).
	 */
	public void UpdateVersion(int appID, String deviceID, int versionCode, String deviceInfo) {
		// Built without DeviceParams: AppID and DeviceID come from the arguments, and no UserID is
		// sent.
		final ArrayList<beRestParam> params = new ArrayList<beRestParam>();
		params.add(new beRestParam("AppID", String.valueOf(appID)));
		params.add(new beRestParam("DeviceID", deviceID));
		params.add(new beRestParam("VersionCode", String.valueOf(versionCode)));
		params.add(new beRestParam("DeviceInfo", deviceInfo));
		// The result of Call is discarded, so a failed report is not retried here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Call("UpdateVersion", params);
			}
		}).start();
	}

	public beSyncResult RegisterToPushNotification(String token) {
		ArrayList<beRestParam> params = DeviceParams();
		params.add(new beRestParam("Token", token));
		return Call("RegisterToPushNotification", params);
	}

	public beSyncResult UploadData(int companyID, String deviceID, int userID, String xml) {
		// Sends no AppID, unlike the DeviceParams calls; the xml string goes as an ordinary form
		// field, URL-encoded by RestCall.
		ArrayList<beRestParam> params = new ArrayList<beRestParam>();
		params.add(new beRestParam("CompanyID", String.valueOf(companyID)));
		params.add(new beRestParam("DeviceID", deviceID));
		params.add(new beRestParam("UserID", String.valueOf(userID)));
		params.add(new beRestParam("Data", xml));
		return Call("UploadData", params);
	}

	/**
	 * The same upload as a SOAP 1.1 call to the web service (coreAppInfo.GetWSUrl(), namespace
	 * GetNamespace()); UploadDataResult carries the JSON envelope.
	 */
	public beSyncResult UploadData_SOAP(int companyID, String deviceID, int userID, String xml) {
		// Unlike RestCall, there is no network check first; an unreachable host shows up as an
		// IOException and CONNECTIONERROR.
		beSyncResult result = new beSyncResult();
		HttpURLConnection con = null;
		try {
			Registry registry = Registry.GetInstance();
			String ns = registry.coreAppInfo.GetNamespace();
			// DeviceID and the xml payload go through Escape so they stay text inside the
			// envelope; the namespace is inserted as it is.
			String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<UploadData xmlns=\"" + ns + "\"><CompanyID>" + companyID + "</CompanyID><DeviceID>" + Escape(deviceID) + "</DeviceID>"
					+ "<UserID>" + userID + "</UserID><Data>" + Escape(xml) + "</Data></UploadData></soap:Body></soap:Envelope>";
			byte[] bytes = envelope.getBytes("UTF-8");

			con = (HttpURLConnection) new URL(registry.coreAppInfo.GetWSUrl()).openConnection();
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(ReadTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The SOAPAction header is the namespace followed by /UploadData.
			con.setRequestProperty("SOAPAction", ns + "/UploadData");
			con.setFixedLengthStreamingMode(bytes.length);
			OutputStream os = con.getOutputStream();
			os.write(bytes);
			os.close();

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String response = new String(Utilities.readAll(con.getInputStream()), "UTF-8");
				// The text between the UploadDataResult tags is cut out by position; the start
				// index moves past the opening tag by its length.
				int start = response.indexOf("<UploadDataResult>") + "<UploadDataResult>".length();
				int end = response.indexOf("</UploadDataResult>");
				beRestCallResult call = new beRestCallResult();
				call.ErrorCode = beRestCallResult.enumErrorCode.OK;
				// The result arrives XML-escaped and is unescaped back to JSON. &amp; is replaced
				// last, so an escaped "&lt;" sent as &amp;lt; ends up as the literal text &lt; and
				// not as '<'.
				call.Data = response.substring(start, end).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
				result = ToSyncResult(call);
			} else {
				result.Result = beSyncResult.enumSyncResult.FAILED;
				result.ServerMessage = "HTTP " + con.getResponseCode();
			}
		} catch (IOException ex) {
			result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
			result.ServerMessage = ex.getMessage() == null ? "" : ex.getMessage();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "UploadData_SOAP");
			result.Result = beSyncResult.enumSyncResult.FAILED;
		} finally {
			if (con != null)
				con.disconnect();
		}
		return result;
	}

	/**
	 * Rows of one entity changed since lastSync ("" = all). Data is
	 * {"ServerTime":"yyyy-MM-dd HH:mm:ss","ServerUnixTime":seconds,"TimeZone":"..","Rows":[...]}.
	 */
	public beSyncResult DownloadData(int companyID, String deviceID, int userID, String entityName, String lastSync) {
		// Unlike DeviceParams, this sends the UserID argument and adds UnitID from the Registry;
		// an empty lastSync asks for every row, as SyncAgent does on a first sync.
		ArrayList<beRestParam> params = new ArrayList<beRestParam>();
		params.add(new beRestParam("AppID", String.valueOf(Registry.GetInstance().GetApplicationID())));
		params.add(new beRestParam("CompanyID", String.valueOf(companyID)));
		params.add(new beRestParam("DeviceID", deviceID));
		params.add(new beRestParam("UserID", String.valueOf(userID)));
		params.add(new beRestParam("UnitID", String.valueOf(Registry.GetInstance().GetUnitID())));
		params.add(new beRestParam("EntityName", entityName));
		params.add(new beRestParam("LastSync", lastSync));
		return Call("DownloadData", params);
	}

	/**
	 * Sends the file's bytes as the request body to {base}/MobileSync/UploadFile.
	 */
	public beSyncResult uploadFile(String remoteFolder, String localPath, String fileName) {
		beSyncResult result = new beSyncResult();
		HttpURLConnection con = null;
		try {
			File file = new File(localPath);
			// Folder, FileName and DeviceID travel in the query string because the body carries
			// only the raw file bytes.
			String query = "?Folder=" + URLEncoder.encode(remoteFolder, "UTF-8") + "&FileName=" + URLEncoder.encode(fileName, "UTF-8")
					+ "&DeviceID=" + URLEncoder.encode(Registry.GetInstance().GetDeviceID(), "UTF-8");
			con = (HttpURLConnection) new URL(BuildUrl(BaseUrl(), CONTROLLER + "/UploadFile" + query)).openConnection();
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(ReadTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			// The fixed length is the file size when the request starts, and the loop below copies
			// the file in 8 KB chunks.
			con.setFixedLengthStreamingMode(file.length());
			OutputStream os = con.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				os.write(buffer, 0, read);
			in.close();
			os.close();

			beRestCallResult call = new beRestCallResult();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				call.ErrorCode = beRestCallResult.enumErrorCode.OK;
				call.Data = new String(Utilities.readAll(con.getInputStream()), "UTF-8");
			} else {
				call.ErrorCode = beRestCallResult.enumErrorCode.REQUEST_EXCEPTION;
				call.Message = "HTTP " + con.getResponseCode();
			}
			// The office answers with the usual JSON envelope, so ToSyncResult decides OK from
			// Result.Code and not only from the HTTP status.
			result = ToSyncResult(call);
		} catch (IOException ex) {
			result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
			result.ServerMessage = ex.getMessage() == null ? "" : ex.getMessage();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "uploadFile");
			result.Result = beSyncResult.enumSyncResult.FAILED;
		} finally {
			if (con != null)
				con.disconnect();
		}
		return result;
	}

	/**
	 * GETs remotePath (relative to the REST base unless it is a full URL) and stores the bytes in
	 * b.LocalPath, or in BINARIES_FOLDER as GUID.extension when LocalPath is empty; LocalPath is
	 * then set.
	 */
	public beSyncResult downloadFile(String remotePath, beBinary b) {
		beSyncResult result = new beSyncResult();
		HttpURLConnection con = null;
		try {
			// Any path starting with http, https included, is used as given; any other path is
			// appended to the AppRestURL base.
			String url = remotePath.startsWith("http") ? remotePath : BuildUrl(BaseUrl(), remotePath);
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(ReadTimeout);

			// A plain GET, since no request method is set; the whole body is read into memory
			// before the file is written.
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				byte[] bytes = Utilities.readAll(con.getInputStream());
				File file;
				// Example: GUID g, empty LocalPath and Extension, and FileName report.pdf give
				// g.pdf in BINARIES_FOLDER; with no extension in either field the name is g.bin.
				if (b.LocalPath != null && !b.LocalPath.equals("")) {
					file = new File(b.LocalPath);
				} else {
					String ext = b.Extension;
					if ((ext == null || ext.equals("")) && b.FileName != null && b.FileName.contains("."))
						ext = b.FileName.substring(b.FileName.lastIndexOf('.') + 1);
					file = new File(Registry.BINARIES_FOLDER, b.GUID + "." + (ext == null || ext.equals("") ? "bin" : ext));
				}
				FileOutputStream out = new FileOutputStream(file);
				out.write(bytes);
				out.close();
				// The caller's beBinary gets the path that was actually written, including a name
				// derived here.
				b.LocalPath = file.getPath();
				result.Result = beSyncResult.enumSyncResult.OK;
			} else {
				result.Result = beSyncResult.enumSyncResult.FAILED;
				result.ServerMessage = "HTTP " + code;
			}
		} catch (IOException ex) {
			result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
			result.ServerMessage = ex.getMessage() == null ? "" : ex.getMessage();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "downloadFile");
			result.Result = beSyncResult.enumSyncResult.FAILED;
		} finally {
			if (con != null)
				con.disconnect();
		}
		return result;
	}

	/**
	 * A report of the office (e.g. "DTC_MobileReport"); Data is the JSON array of its rows.
	 */
	public beSyncResult GetModuleInfo(int appID, String deviceID, String token, String report, int id, String from, String to, String extra, String lang) {
		ArrayList<beRestParam> params = new ArrayList<beRestParam>();
		params.add(new beRestParam("AppID", String.valueOf(appID)));
		params.add(new beRestParam("DeviceID", deviceID));
		params.add(new beRestParam("Token", token));
		params.add(new beRestParam("Report", report));
		params.add(new beRestParam("ID", String.valueOf(id)));
		params.add(new beRestParam("From", from));
		params.add(new beRestParam("To", to));
		params.add(new beRestParam("Extra", extra));
		params.add(new beRestParam("Lang", lang));
		// Uses coreAppInfo.GetRestUrl() instead of AppRestURL, so it does not go through Call, but
		// ToSyncResult still unwraps the envelope.
		return ToSyncResult(RestCall(Registry.GetInstance().coreAppInfo.GetRestUrl(), CONTROLLER, "GetModuleInfo", params));
	}

	private beSyncResult Call(String method, ArrayList<beRestParam> params) {
		return ToSyncResult(RestCall(BaseUrl(), CONTROLLER, method, params));
	}

	/**
	 * Gives one of three outcomes. OK needs HTTP success and Result.Code 1; CONNECTION_ERROR and
	 * CONNECTION_DISABLED give CONNECTIONERROR; everything else, an unparsable body included,
	 * gives FAILED.
	 */
	public beSyncResult ToSyncResult(beRestCallResult call) {
		beSyncResult result = new beSyncResult();
		try {
			if (call.ErrorCode == beRestCallResult.enumErrorCode.OK) {
				JSONObject json = new JSONObject(call.Data);
				JSONObject res = json.getJSONObject("Result");
				result.Result = res.getInt("Code") == 1 ? beSyncResult.enumSyncResult.OK : beSyncResult.enumSyncResult.FAILED;
				result.ServerMessage = res.optString("Message", "");
				if (json.has("Data") && !json.isNull("Data"))
					result.Data = json.get("Data").toString();
			} else {
				result.Result = (call.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_ERROR || call.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_DISABLED)
						? beSyncResult.enumSyncResult.CONNECTIONERROR : beSyncResult.enumSyncResult.FAILED;
				result.ServerMessage = call.Message;
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ToSyncResult");
			result.Result = beSyncResult.enumSyncResult.FAILED;
		}
		return result;
	}

	/**
	 * Returns a new list on each call, so callers can append to it; UserID is whatever the
	 * Registry attribute holds at call time.
	 */
	private ArrayList<beRestParam> DeviceParams() {
		Registry registry = Registry.GetInstance();
		ArrayList<beRestParam> params = new ArrayList<beRestParam>();
		params.add(new beRestParam("AppID", String.valueOf(registry.GetApplicationID())));
		params.add(new beRestParam("DeviceID", registry.GetDeviceID()));
		params.add(new beRestParam("UserID", String.valueOf(registry.GetAttributeAsInt("UserID"))));
		return params;
	}

	private String BaseUrl() {
		return Registry.GetInstance().GetAttributeAsString("AppRestURL");
	}

	/**
	 * Adds a slash only when base lacks one: base "a/" or "a" with path "MobileSync/X" both give
	 * "a/MobileSync/X".
	 */
	private static String BuildUrl(String base, String path) {
		return base + (base.endsWith("/") ? "" : "/") + path;
	}

	/**
	 * '&' is replaced first so the entities added afterwards are not escaped again; for example
	 * a<b&c becomes a&lt;b&amp;c.
	 */
	private static String Escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
