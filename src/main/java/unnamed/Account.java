/*
 * Keeps the device's account and usage state and talks to the login, register, rate, edit-layers
 * and tick services. Each request is built with QueryBuilder and sent through the app storage with
 * this object as listener and an Integer request type. event() receives the reply, branches on
 * that type and updates the session id, credentials, map position, cache and screens. Account data
 * and counters persist in the "Account" record, and per-field layer lists in "TextFieldEntries",
 * both written by saveAccount(). init() must run before getInstance(). During auto login, waiting
 * and finished let a thread waiting on the instance learn when a reply or an error has arrived.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class Account implements ResultListener {
	
	// request types passed as user data with each send
	
	private static final int LOGIN_AUTO = 0;
	private static final int LOGIN_LOGOUT =1;
	private static final int LOGIN_REGISTRATION =2;
	private static final int LOGIN_TICK = 3;
	private static final int LOGIN_RELOGIN = 4;
	private static final int LOGIN_RATE = 5;
	private static final int LOGIN_SESSION_EXPIRED = 6;
	
	
	
	/**
	 * Credentials used in requests. They are loaded from the record only when a non-empty username
	 * is stored, and set by loginWithCredentials and register.
	 */
	private String sName=null;
	private String sPassword=null;
	/**
	 * finished is set once a login reply or error arrives while waiting is true. waiting starts
	 * true and only loginWithCredentials turns it off; after that, login replies go straight to
	 * postLogin.
	 */
	private boolean  finished = false;
	private boolean waiting = true;
	/**
	 * Parsed success reply of the last login. A failed non-relogin login sets it to null, which
	 * makes postLogin show the error instead.
	 */
	private PropSet loginResponse = null;
	/**
	 * Message index shown when a login fails; error() sets it to 37.
	 */
	private int errorCode =-1;
	private boolean  	firstRun= true;
	/**
	 * Update link and flag, read from the login reply in postLogin and used when the update dialog
	 * closes.
	 */
	private String updateUrl=null;
	private boolean forceUpdate=false;
	private final PropSet pAccount;
	private final Vector vLayerNames;
	private final Hashtable vEditFieldValues;
	private static Account instance= null;
	private String locationX;
	private String locationY;
	private String locationHeight;
	/**
	 * lastTickTime limits periodic ticks to one per 15 minutes; lastLocationTime and
	 * recentLocation decide whether a tick carries the position.
	 */
	private long lastTickTime;
	private long lastLocationTime=0;
	private boolean recentLocation=false;
	/**
	 * Set by sendExitTick; from then on every non-background tick adds to reportCount.
	 */
	private boolean reportSent=false;
	private double longitude;
	private double latitude;
	private int sessionCount=0; // number of sessions for this device ever
	private int locationCount=0;// number of location events for this device
	private int reportCount=0; // number of reports sent from device
	private int searchCount=0; // number of searches
	/**
	 * Sentinel meaning no session; isLoggedIn and addCommonParams treat it like null.
	 */
	private String sessionId ="NO_SESSN";
	/**
	 * Whether the platform exposes a vendor cell-id system property, read once when the object is
	 * built.
	 */
	private final boolean hasSimul = System.getProperty("com.sonyericsson.net.cellid")!=null;
	/**
	 * Pending cell-change records, sent as the cid parameter of the next tick and then cleared.
	 */
	private final StringBuffer ciddata= new StringBuffer();
	private String cmcc,cmnc,lac,cellid;
	/**
	 * Always builds a new Account and replaces any earlier instance, so the stored records are
	 * read again on each call.
	 */
	public static Account init(String midletVersion,String sPhoneVersion,String lang){
		instance = new Account(midletVersion,sPhoneVersion,lang);
		return instance;
	}
	
	public static synchronized Account getInstance() {
		if(instance==null) {
			throw new RuntimeException("Account not initialized - make sure Account.init() is called before using Account.");
		}
		return instance;
	}


	
	private ResultListener listener;
	
	

	
	public final void setListener(ResultListener l) {
		this.listener = l;
	}
	private final String midletVersion;
	/**
	 * Either creates a fresh account with a random uuid, or restores credentials and counters from
	 * the stored record, then loads the saved text-field entries.
	 */
	private Account(String midletVersion, String sPhoneVersion, String lang) {
		this.midletVersion=midletVersion;
		vLayerNames = new Vector();
		PropSet ps=App.loadRecord("Account");
		if (ps==null) {
			firstRun=true;
			pAccount = new PropSet();
			Random r= new Random();
			int uuid=0;
			if(sPhoneVersion==null || !sPhoneVersion.startsWith("MicroEmulator")) {
				// The uuid stays 0 when the platform string starts with the emulator prefix
				// checked here; otherwise it is a random int XORed with the clock's low bits.
				uuid= r.nextInt()^(int)System.currentTimeMillis();
			}
			pAccount.addProperty("uuid", new IntValue(uuid));
			pAccount.addProperty("lang",new StringValue(lang));
			pAccount.addProperty("midletVersion", new StringValue(midletVersion));
		} else {
			pAccount = ps;
			firstRun = false;
			if(!pAccount.getStringMember("username", "").equals("")){
				sName = pAccount.getStringMember("username", "");
				sPassword = pAccount.getStringMember("password","");
			}
			// Counters are stored as decimal strings; a missing one reads as 0.
			sessionCount = Integer.parseInt(pAccount.getStringMember("scnt", "0"));
			locationCount = Integer.parseInt(pAccount.getStringMember("lcnt", "0"));
			reportCount = Integer.parseInt(pAccount.getStringMember("rcnt", "0"));
			searchCount = Integer.parseInt(pAccount.getStringMember("searchcnt", "0"));
		}
		vEditFieldValues = new Hashtable();
		
		PropSet fieldValues=App.loadRecord("TextFieldEntries");
		if(fieldValues!=null) {
			// Record order becomes the initial order of vLayerNames, which saveLayers then keeps
			// most-recent-first.
			for (int i=0;i<fieldValues.size;i++) {
				String key=fieldValues.keys[i];
				String val=fieldValues.getStringMember(key.intern(), "");
				vEditFieldValues.put(key, val);
				vLayerNames.addElement(key);
			}
		}
		
	}
	
	
	public final boolean isNewAccount() {
		return firstRun;
	}
	

	/**
	 * Counts a session and restarts the tick clock; the reply arrives in event() as LOGIN_AUTO.
	 */
	public final void login() {
		lastTickTime=System.currentTimeMillis();
		sessionCount++;
		QueryBuilder query = new QueryBuilder(App.getServiceUrl("login"));
		addCommonParams(query, true);
		
		App.getInstance().getStorage().send(query.toString(), this, new Integer(LOGIN_AUTO));
	}
	/**
	 * Returns the member's string value, or null when the member is absent, is not a StringValue,
	 * or the lookup throws.
	 */
	private static String getStoredString(PropSet source,String key){
		try {
			StringValue v=(StringValue)source.callMethod(key,null,null);
			if(v==null) {
				return null;
			}
			return v.value;
		} catch(Exception e) {
			return null;
		}
	}
	/**
	 * Adds device, version, uuid, language, credentials, counters and session to the query.
	 * Returns true only when the cell-id property exists; in that case cc carries
	 * cmcc:cmnc:cellid:lac. The local ciddata here is not the field.
	 */
	private boolean addCommonParams(QueryBuilder query,boolean sc){
		String sPhoneVersion=System.getProperty("microedition.platform");
		if (sPhoneVersion==null)
			sPhoneVersion="<unknown>";
		query.setParam("phoneVersion",sPhoneVersion,true);
		query.setParam("midletVersion",midletVersion, true);;
		query.setParam("uuid", pAccount.getStringMember("uuid", "0"), true);
		query.setParam("lang", pAccount.getStringMember("lang", "eng"), true);
		if(sName !=null){
			query.setParam("username",sName, true);
			query.setParam("password",sPassword, true);
		}
		if(sc) {
			query.setIntParam("c", sessionCount);
		}
		query.setIntParam("sc", searchCount);
		if(sessionId!=null && !sessionId.equals("NO_SESSN")) {
			query.setParam("sid", sessionId, true);
		}
		
		String ciddata;
		if((ciddata=System.getProperty("com.sonyericsson.net.cellid"))==null) {
			return false;
		} else {
			ciddata+=":"+System.getProperty("com.sonyericsson.net.lac");
			query.setParam("cc",System.getProperty("com.sonyericsson.net.cmcc")+":"+System.getProperty("com.sonyericsson.net.cmnc")+":"+ciddata,true);
		}
		return true;
	}
	
	/**
	 * Sends a login with only credentials and uuid. Clearing waiting makes event() pass the reply
	 * straight to postLogin. result picks LOGIN_SESSION_EXPIRED, whose postLogin pops history
	 * instead of going back.
	 */
	public final void loginWithCredentials(String sName, String sPassword,boolean result) {
		this.sName =sName;
		this.sPassword= sPassword;
		
		waiting=false;
		QueryBuilder query = new QueryBuilder(App.getServiceUrl("login"));
		query.setParam("username",sName,true);
		query.setParam("password",sPassword,true);
		query.setParam("uuid", pAccount.getStringMember("uuid", ""), true);
		
		
		App.getInstance().getStorage().send(query.toString(), this,new Integer(result?LOGIN_SESSION_EXPIRED:LOGIN_LOGOUT));
	}
	
	/**
	 * Refreshes the session quietly. Nothing is sent unless the cell-id property exists, and a
	 * LOGIN_RELOGIN reply never shows errors or calls postLogin.
	 */
	public final void relogin() {
		QueryBuilder query = new QueryBuilder(App.getServiceUrl("login"));
		if(addCommonParams(query,false))
			App.getInstance().getStorage().send(query.toString(), this,new Integer(LOGIN_RELOGIN));
	}
	
	public final void event(Object source, Object event, Object userData, Object layer) {
		// Periodic callback: sends at most one tick per 15 minutes (900000 ms), and marks the
		// location recent only if it is under 10 seconds old.
		if(source==MapView.secondaryLabel) {
			if(System.currentTimeMillis()-lastTickTime>(1000*60*15)) {
				lastTickTime=System.currentTimeMillis();
				recentLocation=lastTickTime-lastLocationTime<10000;
				sendTick(false,false,false);
			}
		} else if(source==MapView.tertiaryLabel || source==MapView.primaryLabel) { 
			// nothing to do for these sources
		} else if(source==MapLayerController.EVENT_RESULT) {
			// message closed
			if(((Integer)layer).intValue()==0) {
				// Update dialog closed: button index 0 opens updateUrl; any other button closes
				// the app when the update is forced.
				try {
					Platform.launchUrl(updateUrl);
				} catch (ConnectionNotFoundException e) {
					Logger.error("Launch browser", e);
				}
			} else {
				if(forceUpdate) {
					App.getInstance().onClose();	
				}
			}
		} else {
			// Any other source is a storage reply: the code reads event as the Integer request
			// type given to send, and layer as the raw response bytes.
			Object data=layer;
			int type=((Integer)event).intValue();
			Account a=this;
			switch(type) {
				case LOGIN_AUTO:
				case LOGIN_LOGOUT:
				case LOGIN_RELOGIN:
				case LOGIN_SESSION_EXPIRED:
				{
						// Session-expired logins come from loginWithCredentials(..., true), used
						// after registration, and pop the login page in postLogin.
						boolean openLayer=type==LOGIN_SESSION_EXPIRED;
						String string=null;
						try {
							string = new String((byte[])data,"UTF-8");
							Scriptable remote = new JsonParser().parse(string);
						
							Scriptable error = remote.callMethod("error", null, null);
							// A reply without an error member counts as success.
							if(error == null) {
							
								a.loginResponse=(PropSet) remote;
								String sid = a.loginResponse.getStringMember("sid",(String)null);
								// Credentials are saved and the session id taken only when a name
								// is known; an anonymous login keeps the old session id.
								if (a.sName !=null) {
									String userName = a.sName;
									String password = a.sPassword;
									String session=sid;
									a.pAccount.setMember("username", new StringValue(userName));
									a.pAccount.setMember("password", new StringValue(password));
						 			
									a.saveAccount();
									a.setSessionId(session);
									
								} 
								// x, y and h are parsed as doubles only on relogin, where they
								// move the map in fixed point and reset it.
								a.locationX=a.loginResponse.getStringMember("x",(String)null);
								a.locationY=a.loginResponse.getStringMember("y",(String)null);
								a.locationHeight=a.loginResponse.getStringMember("h",(String)null);
								if(type==LOGIN_RELOGIN) {
									if(a.locationX!=null) {
										MapComponent state=App.getInstance().getScreenState();
										double x=Double.parseDouble(a.locationX);
										double y=Double.parseDouble(a.locationY);
										double h=Double.parseDouble(a.locationHeight);
										state.mapContext.getModel().setX(state.toFixedPoint(x));
										state.mapContext.getModel().setY(state.toFixedPoint(y));
										state.mapContext.getModel().setHeight(state.toFixedPoint(h));
										state.mapContext.getModel().setMode(0);
										state.reset();
									}
								}
								// clearCacheFrom lists URLs to add to or drop from the cache.
								applyLayerList
								(a.loginResponse.callMethod("clearCacheFrom", null, null));
								// A serverURL in the reply moves all later service calls to that
								// base.
								String s;
								if ((s=a.loginResponse.getStringMember("serverURL",
										(String)null))!=null) {
									
									App.setBaseUrl( s);
								}
							} else {
								// A failed relogin stays silent. Otherwise the credentials are
								// blanked in memory, saved only by a later saveAccount, and the
								// listener is told.
								if(type!=LOGIN_RELOGIN){
									a.loginResponse = null;
									a.errorCode = FontRegistry.checkIndex(error.getIntMember("code"));
									StringValue empty = new StringValue("");
									a.pAccount.setMember("username", empty);
									a.pAccount.setMember("password", empty);
									if(listener!=null) listener.event(DataLoader.dataEvent, null, null, null);
									if(type==LOGIN_AUTO)
									{
										// On auto login, the thread sleeps 5 seconds before
										// showing the error when there is no root screen yet.
										if(App.getInstance().getRoot()==null) {
											Thread.sleep(5*1000);
										}
										App.getInstance().showMessage(37,a.errorCode,(String)null,1);
									}
								}
							}
						} catch(Exception e) {
							
							// Only the first 25 characters of the body are logged.
							if(string!=null) {
								String sss=string.substring(0,Math.min(string.length(),25));
								Logger.error("Login"+(string!=null?", "+sss:""), e);
							} else {
								Logger.error("Login", e);
							}
						}
						AutomationProvider.getAutomation();
						// While waiting, wake any thread waiting on this object; otherwise finish
						// through postLogin, unless this was a relogin.
						if(a.waiting) {
							synchronized(a) {
								a.finished=true;
								a.notifyAll();
							}
						} else if(type!=LOGIN_RELOGIN){
							try {
								a.postLogin(openLayer);
							} catch(Exception e) {
								Logger.error("postLogin",e);
							} 
						} 
					break;
				}
				case LOGIN_REGISTRATION:
				{
					try {
						String string = new String((byte[])data,"UTF-8");
						Scriptable remote = new JsonParser().parse(string);
					
						Scriptable error = remote.callMethod("error", null, null);
						// Success pops the form, shows a confirmation, and logs in with the
						// credentials that register stored.
						if(error == null) {
							App.getInstance().getScreen().popHistory();
							App.getInstance().showMessage(0,48,(String)null,0);
							a.loginWithCredentials(a.sName,a.sPassword,true);
							
						} else {
							int code = FontRegistry.checkIndex(error.getIntMember("code"));
							App.getInstance().showMessage(46,code,(String)null,1);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
					break;
				case LOGIN_TICK:
					try {
					// The trimmed tick reply body becomes the new session id; an empty body keeps
					// the current one.
					String result= (new String((byte[]) data,"UTF-8")).trim();
					if(result.length()>0) {
						a.setSessionId(result);
					}
				} catch (UnsupportedEncodingException e) {
				}
				break;
				case LOGIN_RATE:
				{
					try {
						String string = new String((byte[])data,"UTF-8");
						Scriptable remote = new JsonParser().parse(string);
					
						Scriptable error = remote.callMethod("error", null, null);
						// Rating reply: message 60 on success, otherwise the message for the error
						// code.
						if(error == null) {
							App.getInstance().showMessage(0,60,(String)null,0);
						} else {
							int code = FontRegistry.checkIndex(error.getIntMember("code"));
							App.getInstance().showMessage(2,code,(String)null,1);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Transport failure: sets the generic error 37 and, only while waiting, releases the waiting
	 * thread; otherwise nothing else reacts.
	 */
	public final synchronized void error(Object source, Object event, Object userData, String url) {
		errorCode =37;
		if(!waiting) {
			return;
		}
		finished = true;
		notifyAll();
	}
	/**
	 * Acts only when the id really changes (null to null is no change). It then passes the id to
	 * storage and notifies the listener.
	 */
	private void setSessionId(String result){
		boolean different=(result!=null && !result.equals(sessionId) || result==null && sessionId!=null);
		if(!different) return;
		this.sessionId=result;
		App.getInstance().getStorage().setSessionId(sessionId);
		if(listener!=null){
			listener.event(DataLoader.dataEvent, null, null, null);
		}
	}
	
	/**
	 * With a stored reply, leaves the login screen if logged in, shows any update dialog and opens
	 * each URL in newLayers. Without one, it shows errorCode.
	 */
	public final void postLogin(boolean forceOpen) {
		if (loginResponse!=null) {
			
			if(isLoggedIn()) {
				if(forceOpen) {
					App.getInstance().getScreen().popHistory();
				} else {
					App.getInstance().getScreen().goBack();
				}
			}
			// event() calls postLogin only after waiting is false, so this branch runs only for
			// calls made while the login is still marked as waiting.
			if(waiting) {
				String msg=getStoredString(loginResponse, "updateMsg");
				updateUrl = getStoredString(loginResponse,"updateUrl");
				// forceUpdate is true whenever the member exists, whatever its value.
				forceUpdate = getStoredString(loginResponse,"forceUpdate")!=null;
				if(msg!=null) {
					if(forceUpdate) {
						// reset history so non of the pages below
						// can be returned to
						App.getInstance().getScreen().resetHistory();
					}
					App.getInstance().showDialog(27, 39, msg, 2,
							new int[]{28,forceUpdate?0x14:0x16},this);
				}
			}
			
			
			Scriptable layers = loginResponse.callMethod("newLayers", null, null);
			if(layers != null) {
				int i=0;
				String url;
				MapLayerController mc = App.getInstance().getScreen();
				// Members are read as "0", "1", ... until one is missing.
				while((url=layers.getStringMember((""+(i++)).intern(), (String)null))!=null) {
					
					mc.openPage(url,false,true,true,null);
				}
				App.getInstance().showMessage(0,47,(String)null,0);
				
			}
		} else {
			App.getInstance().showMessage(37,errorCode,(String)null,1);
		}
	}
	
	/**
	 * Writes the counters as strings and saves the Account record, then the text-field lists in
	 * vLayerNames order. The second record is skipped when no list exists, and failures are only
	 * logged.
	 */
	public final void saveAccount() {
		try {
			pAccount.setMember("midletVersion", new StringValue(midletVersion));
			
			pAccount.setMember("scnt", new StringValue(Integer.toString(sessionCount)));
			pAccount.setMember("lcnt", new StringValue(Integer.toString(locationCount)));
			pAccount.setMember("rcnt", new StringValue(Integer.toString(reportCount)));
			pAccount.setMember("searchcnt", new StringValue(Integer.toString(searchCount)));
			
			App.saveRecord("Account", pAccount);
			if(vLayerNames.size()>0) {
				PropSet common = new PropSet();
				for(int i=0;i<vLayerNames.size();i++) {
					String s=(String)vLayerNames.elementAt(i);
					String v=(String)vEditFieldValues.get(s);
					common.addProperty(s.intern(), new StringValue(v));
				}
				App.saveRecord("TextFieldEntries", common);
			}
		} catch(Exception e) {
			Logger.error("Account.save", e);
		}
			
	}
	
	/**
	 * Name and password are kept so the LOGIN_REGISTRATION handler can log in with them; phone is
	 * added only when non-empty.
	 */
	public final void register(String userName,String password,String phone) {
		
		QueryBuilder query = new QueryBuilder(App.getServiceUrl("register"));
		query.setParam("username",userName,true);
		query.setParam("password",password,true);
		if(phone!=null && phone.length()>0) {
			query.setParam("phoneNumber",phone,true);
		}
		
		this.sName=userName;
		this.sPassword=password;
		App.getInstance().getStorage().send(query.toString(), this,new Integer(LOGIN_REGISTRATION));
	}

	public final void rateLayer(String target,String rating,String comment) {
		
		QueryBuilder query = new QueryBuilder(App.getServiceUrl("rate"));
		query.setParam("layerUrl",target,true);
		query.setParam("rate", rating,true);
		query.setParam("comment", comment,true);
		
		if(sessionId!=null) {
			// The session goes out as _sid here, while addCommonParams uses sid.
			query.setParam("_sid", sessionId, true);
		}
		
		App.getInstance().getStorage().send(query.toString(), this,new Integer(LOGIN_RATE));
	}
	
	
	public final void addLayer(String layerURL) {
		editLayers(layerURL, "add");
	}
	public final void removeLayer(String layerURL) {
		editLayers(layerURL,"remove");
	}
	
	/**
	 * Sent with no listener, so the reply is never read.
	 */
	private void editLayers(String layerUrl,String action) {
		QueryBuilder query = new QueryBuilder(App.getServiceUrl("editlayers"));
		if(sName != null) {
			query.setParam("username",sName,true);
			query.setParam("password",sPassword,true);
		}
		query.setParam("action",action,true);
		query.setParam("uuid", pAccount.getStringMember("uuid", ""), true);
		query.setParam("layerURL", layerUrl,true);
		
		App.getInstance().getStorage().send(query.toString(), null,null);
		
	}
	/**
	 * Walks members "0", "1", ... For example "a/b**" removes "a/b" from the cache, while "a/b"
	 * adds it and evicts its cached image.
	 */
	private static void applyLayerList(Scriptable layers) {
		if(layers==null)
			return;
		DataLoader data=DataLoader.getInstance();
		int i=0;
		String url;
		while((url=layers.getStringMember((""+(i++)).intern(), (String)null))!=null) {
			if(url.endsWith("**")) {
				String u=url.substring(0,url.length()-2);
				data.getCache().remove(u);
			} else {
				data.getCache().add(url);
				data.evictImage(url);
			}
		}
	}
	
	
	/**
	 * One "key|value;" line per field, for example "uuid|0;\n".
	 */
	public final String getAccountInfo() {
		String sPhoneVersion=System.getProperty("microedition.platform");
		if (sPhoneVersion==null)
			sPhoneVersion="<unknown>";
			
		String s="";
		s+="phoneVersion|"+sPhoneVersion+";\n";
		s+="midletVersion|"+midletVersion+";\n";
		s+="uuid|"+pAccount.getStringMember("uuid", "")+";\n";
		s+="lang|"+pAccount.getStringMember("lang", "")+";\n";
		
		
		return s;
	}



	public final String getLang() {
		return pAccount.getStringMember("lang", "eng");
	}
	

	public final String getLocationX() {
		return locationX;
	}
	public final String getLocationY() {
		return locationY;
	}
	public final String getLocationHeight() {
		return locationHeight;
	}

	public final String getStoredMidletVersion() {
		return pAccount.getStringMember("midletVersion","");
	}
	
	/**
	 * Needs both a stored non-empty username and a real session id.
	 */
	public final boolean isLoggedIn() {
		boolean sid = sessionId!=null && !sessionId.equals("NO_SESSN");
		return pAccount.getStringMember("username", "").length()>0 && sid;
	}
	public synchronized final boolean isFinished() {
		return finished;
	}
	
	/**
	 * Reads digits right to left, giving each dot-separated part two decimal places. "1.2.3" gives
	 * 3 + 200 + 10000 = 10203, and "1.10" gives 110. Expects only digits and dots.
	 */
	public static int versionToInt(String s) {
		int versionTotal=0;
		int count=1;
		int multiplier=1;
		for(int i=s.length()-1;i>=0;i--) {
			char ch=s.charAt(i);
			if(ch=='.') {
				count*=100;
				multiplier=1;
				continue;
			}
			versionTotal+=count*multiplier*(ch-'0');
			multiplier*=10;
		}
		return versionTotal;
	}
	public final String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Packs a position into one number: latitude+100 and longitude+200 are scaled and rounded, and
	 * the longitude part is multiplied by 200*multiple so the latitude part stays below it. With
	 * multiple 111, (0,0) gives 11100 + 22200*22200 = 492851100.
	 */
	private static String encodeLocation(double lon,double lat,int multiple) {
		long p=((long)(int)((100+lat)*multiple+0.5d))+((long)(int)((200+lon)*multiple+0.5d))*(200*multiple);
		
		String q=Long.toString(p);
		return q;
	}
	
	/**
	 * background marks the first-location tick, fromLocation the exit tick, and withoutAccount a
	 * cell-data-only flush that skips counters and saving. It is synchronized, so counters and
	 * ciddata change together.
	 */
	private synchronized void sendTick(boolean background,boolean fromLocation,boolean withoutAccount) {
		
		QueryBuilder builder = new QueryBuilder(
			App.getBaseUrl()+"/Tick");
		if(!withoutAccount){
			// Only periodic foreground ticks count a new session.
			if(!background && !fromLocation) {	
				sessionCount++;
				builder.setIntParam("c", sessionCount);
				builder.setIntParam("sc", searchCount);
			}	
			builder.setParam("uuid",pAccount.getStringMember("uuid", "0"), true);
			if(sName != null) {
				builder.setParam("uname", sName, true);
			}
			
			// The position is added when a location was seen recently, encoded at 111 steps per
			// degree.
			if(recentLocation && !fromLocation) {
				locationCount++;
				builder.setIntParam("lc", locationCount);
				builder.setParam("p", encodeLocation(longitude,latitude,111), true);	
			}
			
			if(reportSent && !background ) {
				reportCount++;
				builder.setIntParam("rc", reportCount);
			}
		}
		// Pending cell records go out once and the buffer is then emptied.
		if(ciddata.length()>0){
			builder.setParam("cid", ciddata.toString(),true);
			ciddata.setLength(0);
		}
		App.getInstance().getStorage().send(builder.toString(), this,new Integer(LOGIN_TICK));
		
		if(!withoutAccount) {
			saveAccount();
		}
	}
	public final void sendExitTick() {
		// only sent once
		if(reportSent) {
			return;
		}
		reportSent=true;
		sendTick(false,true,false);
	}

	
	public final void setLocation(double lat, double lon) {
		if(hasSimul) {
			String cidval;
			if((cidval=System.getProperty("com.sonyericsson.net.cellid"))!=null){
				
				// On a cell change the old cell is recorded first with the old coordinates, then
				// the new cell with the new ones.
				if(!cidval.equals(cellid)){
					if(cellid!=null) {
						appendCellData();
					}
					longitude=lon;
					latitude=lat;
					cellid=cidval;
					cmnc=System.getProperty("com.sonyericsson.net.cmnc");
					lac=System.getProperty("com.sonyericsson.net.lac");
					cmcc=System.getProperty("com.sonyericsson.net.cmcc");
					appendCellData();
				}
			}
		}
		lastLocationTime=System.currentTimeMillis();
		longitude=lon;
		latitude=lat;
		// The first fix after recentLocation was cleared sends a background tick at once.
		if(!recentLocation) {
			recentLocation=true;
			sendTick(true,false,false);
		}
	}
	
	/**
	 * Appends cmcc,cmnc,cellid,position,lac, with the position at 11111 steps per degree. Records
	 * are comma-joined, so the flat list has five fields per record. Nothing more is added once
	 * the buffer passes 400 characters.
	 */
	private void appendCellData() {
		if(ciddata.length()>400) {
			return;
		}
		if(ciddata.length()>0) {
			ciddata.append(',');
		}
		ciddata.append(cmcc);
		ciddata.append(',');
		ciddata.append(cmnc);
		ciddata.append(',');
		ciddata.append(cellid);
		ciddata.append(',');
		ciddata.append(encodeLocation(longitude,latitude,11111));
		ciddata.append(',');
		ciddata.append(lac);
		// When the automation URL contains the test host, a full buffer is flushed at once in a
		// cell-data-only tick.
		if(App.getAutomationUrl().indexOf("testhost.example")>0) {
			if(ciddata.length()>400) {
				sendTick(false,false,true);
				Logger.warn("Sent ciddata "+ciddata.length());
			}
		}
	}
	public final void incrementSearchCount() {
		searchCount++;
	}
	/**
	 * Splits the stored '|' list into the vector, skipping blank parts: "a||b| " adds "a" and "b".
	 * An unknown or empty field adds nothing.
	 */
	public final void loadLayers(String fieldname,Vector layers) {
		String layerList=(String)vEditFieldValues.get(fieldname);
		if(layerList==null || (layerList.length()==0)) {
			
			return;
		}
		
		int start=0;
		for(int i=0;i<layerList.length();i++) {
			char ch = layerList.charAt(i);
			if(ch=='|') {
				String s = layerList.substring(start,i);
				if(s.trim().length()>0) { 
					layers.addElement(s);
				}
				start=i+1;
			}
		}
		String s=layerList.substring(start,layerList.length());
		if(s.trim().length()>0) {
			layers.addElement(s);
		}
	}
	/**
	 * Moves the field to the front of the recent list and, past 20 fields, drops the oldest field
	 * and its value. It then stores the layers joined by '|'; nothing is written until
	 * saveAccount.
	 */
	public final void saveLayers(String fieldname,Vector layers) {
		vLayerNames.removeElement(fieldname);
		vLayerNames.insertElementAt(fieldname, 0);
		if(vLayerNames.size()>20) {
			String toBeRemoved=(String) vLayerNames.lastElement();
			vEditFieldValues.remove(toBeRemoved);
			vLayerNames.removeElement(toBeRemoved);
		}
		StringBuffer saveBuf=new StringBuffer();
		for(int i=0;i<layers.size();i++) {
			if(i>0) {
				saveBuf.append('|');
			}
			saveBuf.append(layers.elementAt(i));
		}
		vEditFieldValues.put(fieldname, saveBuf.toString());
		
	}

	/**
	 * Blanks the stored credentials in memory and drops the session. sName and sPassword keep
	 * their values, and the record changes only on the next saveAccount.
	 */
	public final void clearAccount(){
		StringValue empty = new StringValue("");
		pAccount.setMember("username", empty);
		pAccount.setMember("password", empty);
		setSessionId(null);
	}
}
