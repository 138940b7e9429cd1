/*
 * Keeps the UI message table, indexed by integer id with English defaults, and can load server
 * translations for a locale. loadTranslations switches the session locale before loading and
 * restores the previous one if loading fails. getString reads from the current table.
 */
package unnamed;

import java.io.IOException;

public final class UiStrings
{
    /**
     * The array position is the string id: getString(18) gives "OK" and getString(19) "Cancel" by
     * default. The table has 93 entries, ids 0 to 92, and id 39 is the empty entry.
     */
    private static final MultiLanguage strings = new LocaleStringsBundle(new String[] {"Notice","Warning","Error","The layer is already added!","Failed to load image!","Failed to load document!","Failed to load!","Failed to send SMS!","Failed to make call!","Use up/down to select objects","Found","items.","No items found!","Service error!","No match!","Menu","Back","Map","OK","Cancel","Exit","Exit Locago?","Continue","Recommend to friend","Rate layer","Reload Page","Remove layer","Software Update","Update","Settings","Try zoom in [7]","Show on map","Route to...","Route from...","This feature is not yet implemented!","Clear resident cache","Do you want to clear all geodata, pages and images cached on memory card or phone memory?","Sign in failed","No matching address found","","This is a built-in layer that can not be removed.","Multiple matching addresses:","Not a valid location!","No route found!","Wrong user name or password.","A user with that name already exists.","Registration failed.","One or more layers were added.","Registration successful.","No GPS position available","Thank you, your report has been sent.","The username you supplied is too short, at least 2 characters are required.","The username you supplied is too long, a most 50 characters are allowed.","The password you supplied is too short, at least 6 characters are required.","The password you supplied is too long, a most 50 characters are allowed.","This layer could not be loaded. Remove from account?","Yes","No","This functionality requires you to be signed in.","You have already rated this layer.","Thank you for your feedback!","Start location not found.","End location not found.","The address lookup might not be ready yet","Please wait and try again.","Previous entries","You now have added [PARAM] layers. To make Locago run faster it is recommended that you have no more than [PARAM] layers. Remove with Menu -> Remove layer.","Sign in","Sign out","Add layer","More...","Bluetooth search failed","Make sure bluetooth is enabled and try again.","Address","This is an ad","Add to favorites...","Previous","Next","Show","Browse items","About","IScript Error","This page cannot be reloaded","You now have added [PARAM] layers. Adding too many layers might make Locago run slower.","Show","Dismiss","To disable the ads, upgrade to Locago+","Upgrade","Layer","Actions","Use downloaded maps?","Downloaded maps have been found. When using downloaded maps, online maps are temporarily disabled.","Found [PARAM] items."});

    public UiStrings()
    {
    }

    public static void loadTranslations(String language, boolean merge)
    {
        final String previous = Session.getLocale();
        // The locale is switched before loading so that code reading the session locale sees the
        // new one; both catch branches switch it back.
        Session.setLocale(language);
        
        try {
            final UrlBuilder url = UrlBuilder.fromBase(
                    new StringBuffer().append(AppScriptHandler.getLocagoUrl()).append(
                    "/Translations?locale=").append(language).toString());
            strings.load(url.toString(), language, merge);
            AutomationFactory.getAutomation();
            new StringBuffer().append("loaded language strings: ").append(language).toString();
            GuiCanvas.getInstance().requestRepaint();
        } catch (IOException ex) {
            Session.setLocale(previous);
            DebugCanvas.logWarning(new StringBuffer().append("no translations for ").append(language).toString());
        } catch (Exception ex) {
            final String label = "failed to load translations for ";
            DebugCanvas.logException(new StringBuffer().append(label).append(language).toString(), ex);
            Session.setLocale(previous);
        }
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    public static int clampIndex(int value)
    {
        // Maps any id outside 0 to 92 to 2, which is "Error" by default: -1 and 93 both give 2,
        // while 92 stays 92.
        return value < 0 || value > 92 ? 2 : value;
    }

    public static String getString(int index)
    {
        // Id 39 always gives "", even after translations load. An index outside the table throws
        // ArrayIndexOutOfBoundsException.
        if (index == 39) return "";
        return strings.lines[index];
    }
}
