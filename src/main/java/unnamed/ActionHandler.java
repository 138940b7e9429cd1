/*
 * Dispatches named script calls to screen, config, storage and platform actions, and receives the
 * asynchronous replies they trigger. callMethod matches the method name against a fixed set and
 * hands any other name to the superclass; most branches return this. Server requests and dialogs
 * pass this object as their listener, so their replies come back through event. Data arrivals are
 * rescheduled under DocumentLoader.PARSE_KEY, parsed as JSON and passed to the caller's handler.
 * Dialog results are keyed by the dialog's title id. The host App supplies all shared state.
 */
package unnamed;

final class ActionHandler extends Scriptable implements ResultListener
{
	private final App host;

	ActionHandler( App host )
	{
		this.host = host;
	}

	/**
	 * Returns this for actions and a value object for queries (route, location, version, loadedKB,
	 * cacheSize).
	 */
	public final Scriptable callMethod( String methodName, Scriptable arg1, Scriptable arg2 )
	{
		if( methodName == "showMap" )
		{
			App.getScreenOf( this.host ).setState( (short)3 );

			App.getRootOf( this.host ).getRoot();

			return this;
		}
		else if( methodName == "showLayer" )
		{
			App.getScreenOf( this.host ).setState( (short)2 );

			App.getRootOf( this.host ).getRoot();

			return this;
		}
		else if( methodName == "menuReply" )
		{
			App.getScreenOf( this.host ).pageReplyMenu( arg1.toStr() );

			return this;
		}
		else if( methodName == "pageReply" )
		{
			App.getScreenOf( this.host ).pageReply( arg1.toStr() );

			return this;
		}
		else if( methodName == "addLayer" )
		{
			String arg = arg1.toStr();

			App.getScreenOf( this.host ).openPage( arg, true, true, true, null );

			App.getConfigOf( this.host ).addLayer( arg );

			return this;
		}
		else if( methodName == "sms" )
		{
			// The number and message default to empty. An optional message1 is appended after one
			// space, so "Hi" and "there" become "Hi there".
			String message = arg1.getStringMember( "message", "" );

			String message1;

			if( (message1 = arg1.getStringMember( "message1", null )) != null )
				message = message + " " + message1;

			// If sendSms returns false, error 7 is shown.
			if( !GeoMap.sendSms( arg1.getStringMember( "number", "" ), message ) )
				App.showErrorOf( this.host, 7 );

			return this;
		}
		else if( methodName == "browse" || methodName == "launchBrowser" )
		{
			Platform.launchUrl( arg1.toStr() );

			return this;
		}
		else if( methodName == "call" )
		{
			if( Platform.dialPhone( arg1.toStr() ) )
				App.showErrorOf( this.host, 8 );

			return this;
		}
		else if( methodName == "playSound" )
		{
			String arg = arg1.toStr();

			App.getStorageOf( this.host ).loadResource( arg, new SoundPlayer() );

			return this;
		}
		else if( methodName == "serverRequest" )
		{
			String requestName = arg1.getStringMember( "name", "" );

			// The arg member is called as a method and must yield a PropSet of request parameters.
			PropSet argSet = (PropSet)arg1.callMethod( "arg", null, null );

			sendServerRequest( requestName, Orientation.findHandler( arg1 ), argSet );

			return this;
		}
		else if( methodName == "reloadPage" )
		{
			// An empty PropSet reloads the active page with no parameters.
			return sendToPage( new PropSet() );
		}
		else if( methodName == "reloadPageParams" || methodName == "connect" )
		{
			try
			{
				// When arg1 is not a PropSet the cast fails, and the page is sent null instead.
				return sendToPage( (PropSet)arg1 );
			}
			catch( ClassCastException e )
			{
			}

			return sendToPage( null );
		}
		else if( methodName == "exit" )
		{
			// Dialog id 20 comes back as the action in event, where choosing the first button
			// pauses and closes the host.
			this.host.showDialog( 20, 21, null, 2, new int[] {
				20, 22
			}, this );

			return this;
		}
		else if( methodName == "resolveAddress" )
		{
			ActionField handler = Orientation.findHandler( arg1 );

			PropSet adresses = (PropSet)arg1.callMethod( "addresses", null, null );

			String opName = arg1.getStringMember( "name", "" );

			showAddressList( adresses, opName, handler );

			return this;
		}
		else if( methodName == "clearCache" )
		{
			// Dialog id 35 comes back to event, where choosing the first button clears storage.
			this.host.showDialog( 35, 36, null, 2, new int[]{
				18, 19
			}, this );

			return this;
		}
		else if( methodName == "route" )
		{
			return this.host.getNavigator();
		}
		else if( methodName == "location" )
		{
			return this.host.getHandler();
		}
		else if( methodName == "version" )
		{
			return new StringValue( App.getAppIdOf( this.host ) );
		}
		else if( methodName == "loadedKB" )
		{
			// Adding 500 before dividing rounds to the nearest thousand bytes: 1499 gives 1 and
			// 1500 gives 2.
			return new IntValue( (DataLoader.getInstance().getBytesLoaded() + 500) / 1000 );
		}
		else if( methodName == "viewLog" )
		{
			// Casts the logger to RemoteLog so its recent lines can fill a reply page.
			ListView lv = PageBuilder.buildReplyPage( "Log messages", ((RemoteLog)Logger.getInstance()).getRecentLines( true ), null, null, this.host.getResources() );

			App.getScreenOf( this.host ).showContentWithCallback( lv, null, null );

			return this;
		}
		else if( methodName == "sendReport" )
		{
			String type = arg1.getStringMember( "area", "" );
			String message = arg1.getStringMember( "message", "" );

			this.host.sendReport( type, message );

			return this;
		}
		else if( methodName == "rateLayer" )
		{
			LayerInfo docInfo = App.getScreenOf( this.host ).getActiveDocument();

			// Without an active document there is nothing to rate, so the call does nothing.
			if( docInfo == null )
				return this;

			String rate = arg1.getStringMember( "rate", "" );
			String comment = arg1.getStringMember( "comment", "" );

			App.getConfigOf( this.host ).rateLayer( docInfo.source.getId(), rate, comment );

			return this;
		}
		else if( methodName == "signIn" )
		{
			String username = arg1.getStringMember( "username", "" );
			String password = arg1.getStringMember( "password", "" );

			App.getConfigOf( this.host ).loginWithCredentials( username, password, false );

			return this;
		}
		else if( methodName == "signUp" )
		{
			String username = arg1.getStringMember( "username", "" );
			String password = arg1.getStringMember( "password", "" );
			String phone = arg1.getStringMember( "phoneno", "" );

			App.getConfigOf( this.host ).register( username, password, phone );

			return this;
		}
		else if( methodName == "signOut" )
		{
			App.getConfigOf( this.host ).clearAccount();

			return this;
		}
		else if( methodName == "cacheSize" )
		{
			int cacheSize = DataLoader.getInstance().getCache().size();

			// Uses the same rounding as loadedKB, so a size of 2600 reports 3.
			return new IntValue( (cacheSize + 500) / 1000 );
		}
		else if( methodName == "requireSignedIn" )
		{
			// The sign-in form is shown by default when the member is absent.
			boolean showLoginForm = arg1.getBooleanMember( "shwoSignInForm", true );

			// When already signed in, the call returns normally and the script continues.
			if( Account.getInstance().isLoggedIn() )
				return this;

			if( showLoginForm )
			{
				String message = Messages.getMessage( 58 );

				// event handles this action string by showing message 39 with the object as its
				// text.
				App.getScreenOf( this.host ).showSignIn( this, "show info box event", message );
			}

			// Reached whenever nobody is signed in, whether or not the form was shown, so the
			// exception with code 3 propagates to the calling script.
			throw new CodedException( "Sign in required", 3 );
		}

		// Any name not matched above is delegated to the superclass.
		return super.callMethod( methodName, arg1, arg2 );
	}

	/**
	 * Every path returns this. The page is navigated only when both an active page and its content
	 * list exist.
	 */
	private Scriptable sendToPage( PropSet args )
	{
		PageView activePage;

		if( (activePage = App.getScreenOf( this.host ).getActivePage()) == null )
			return this;

		ListView content;

		if( (content = activePage.content) == null )
			return this;

		content.navigateTo( args );

		return this;
	}

	public final void setMember( String name, Scriptable value )
	{
		// The value is in thousands, so 5 sets a cache limit of 5000. Other members go to the
		// superclass.
		if( name == "cacheSize" )
		{
			DataLoader.getInstance().getCache().setLimit( value.toInt() * 1000 );
		}
		else
			super.setMember( name, value );
	}

	private void showAddressList( PropSet adresses, String opName, ActionField handler )
	{
		// No match shows message 38 naming the operation. One match goes straight to the handler.
		// Two or more become a menu.
		if( adresses.size == 0 )
		{
			this.host.showMessage( 0, 38, opName, 1 );
		}
		else if( adresses.size == 1 )
		{
			handler.handle( adresses.getMember( "0", (Scriptable)null ) );
		}
		else
		{
			String[] items = new String[adresses.size];

			String[] actions = new String[adresses.size];

			for( int ix = 0; ix < adresses.size; ix++ )
			{
				// Each element is read with its decimal index as the key, and its address member
				// labels the menu item.
				PropSet element = (PropSet)adresses.getMember( Integer.toString( ix ).intern(), (Scriptable)null );

				items[ix] = element.getStringMember( "address", "" );

				// Each action script goes back, then calls the handler's doAction with the address
				// at the same index, read through doc.arg.
				actions[ix] = "doc.back();doc.arg.handler.doAction(doc.arg.addresses.get(" + ix + "))";
			}

			// The property names handler and addresses match those the action scripts read through
			// doc.arg. The set is attached as the menu's listener.
			PropSet pars;

			(pars = new PropSet()).addProperty( "handler", handler.getHandler() );

			pars.addProperty( "addresses", adresses );

			ListView selector;

			(selector = PageBuilder.buildMenu( Messages.getMessage( 41 ), items, actions, this.host.getResources() )).setListener( pars );

			App.getScreenOf( this.host ).showContent( selector, "" );
		}
	}

	final void sendServerRequest( String name, ActionField handler, PropSet argSet )
	{
		QueryBuilder builder = new QueryBuilder( App.getServiceUrl( name ) );

		Orientation.applyProperties( argSet, builder );

		// The session id is added as the _sid parameter only when a session exists.
		if( App.getConfigOf( this.host ).getSessionId() != null )
			builder.setParam( "_sid", App.getConfigOf( this.host ).getSessionId(), true );

		// This object is the result listener and the handler travels as the action, so the reply
		// reaches event together with it.
		App.getStorageOf( this.host ).postRequest( builder.toString(), this, handler );
	}

	public final void event( Object sender, Object action, Object actionData, Object object )
	{
		// Matches the action string passed to showSignIn in requireSignedIn.
		if( action == "show info box event" )
		{
			this.host.showMessage( 0, 39, (String)object, 0 );
		}
		else if( sender == DataLoader.dataEvent )
		{
			// Reschedules the raw reply with PARSE_KEY as its key, keeping the action and data.
			// PARSE_KEY is the sender the next branch handles.
			this.host.callSerially( DocumentLoader.PARSE_KEY, action, actionData, object, this );
		}
		else if( sender == DocumentLoader.PARSE_KEY )
		{
			String resolvedAddress = null;

			try
			{
				// The text is decoded before parsing so the catch block can log it. It stays null
				// if decoding fails.
				resolvedAddress = new String( (byte[])object, "UTF-8" );

				Scriptable schema = new JsonParser().parse( resolvedAddress );

				Scriptable error;

				// A reply with no error member is a success and goes to the handler carried as the
				// action.
				if( (error = schema.callMethod( "error", (Scriptable)null, null )) == null )
				{
					((ActionField)action).handle( schema );
				}
				else
				{
					// Error code 14 shows message 14, and any other code shows message 13.
					int code = error.getIntMember( "code" );
					int text;
					switch( code )
					{
						case 14:
							text = 14;
							break;
						default:
							text = 13;
							break;
					}
					this.host.showMessage( 2, text, (String)null, 1 );
				}
			}
			catch( Exception ex )
			{
				// Any decoding, parsing or cast failure is only logged, and the handler is not
				// called.
				Logger.error( "Parsing geocoding reply: " + resolvedAddress, ex );

			}
		}
		else if( sender == MapLayerController.EVENT_RESULT )
		{
			// dialog answers: 0 means the first button was chosen
			switch( ((Integer)action).intValue() )
			{
				// Dialog 35 is the confirmation opened by clearCache.
				case 35:
					if( ((Integer)object).intValue() == 0 )
						this.host.getStorage().clear();

					break;
				case 20:
					if( ((Integer)object).intValue() == 0 )
					{
						this.host.onPause();

						this.host.onClose();
					}

					break;
			}
		}
	}

	/**
	 * Failures reported for requests are discarded, and no message is shown.
	 */
	public final void error( Object sender, Object action, Object actionData, String errMessage )
	{
	}

	protected final String describe()
	{
		return "ISApp";
	}
}
