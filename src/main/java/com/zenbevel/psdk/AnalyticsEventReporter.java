/*
 * Sends analytics events and user properties to Amplitude, and also sits in the process-wide
 * uncaught-exception chain. initialize stores both API keys in static fields and then builds the
 * single instance. The constructor picks one key from the AppProperties debug flag, so getInstance
 * returns null until initialize has run. Events are built with AnalyticsEvent.named plus chained
 * WithProperty calls and pass through reportEvent, which checks names and turns typed properties
 * into a JSONObject. The launch, purchase, page-view and category/data helpers all feed that path
 * or the Identify-based user-property setters.
 */
package com.zenbevel.psdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.zenbevel.psdk.infrastructure.AppProperties;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AnalyticsEventReporter implements Thread.UncaughtExceptionHandler
{
	private static final String ALPHANUMERIC_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int GAN_REPORTING_INTERVAL_IN_SECONDS = 30;
	private static final int TRANSACTION_ID_LENGTH = 20;

	/**
	 * A tagged pair: type says whether intValue or stringValue holds the property's value, and the
	 * other field is left at its default.
	 */
	public static class AnalyticsProperty
	{
		static final String INT_TYPE = "INT";
		static final String STRING_TYPE = "STRING";

		String type;
		String name;
		int intValue;
		String stringValue;

		public String ToString()
		{
			String retVal = name + "=";
			// Compares by reference, which matches for properties made by WithProperty because it
			// assigns these same constant objects.
			if (type == INT_TYPE)
			{
				retVal += intValue;
			}
			if (type == STRING_TYPE)
			{
				retVal += "'" + stringValue + "'";
			}
			return retVal;
		}
	}

	public static class AnalyticsEvent
	{
		/* name is the event name */
		public String name;

		/** This is the list of properties to associate with the given event */
		public List<AnalyticsProperty> properties;

		/**
		 * Private so events come from named(); it guarantees properties is non-null, which
		 * reportEvent relies on when it reads size().
		 */
		private AnalyticsEvent()
		{
			properties = new ArrayList<AnalyticsProperty>();
		}

		/**
		 * This is the method called to initialize the analytic event. Specify the
		 * event name as a string.
		 */
		public static AnalyticsEvent named(String eventName)
		{
			AnalyticsEvent retVal = new AnalyticsEvent();
			retVal.name = eventName;
			return retVal;
		}

		/**
		 * This method is used to add an custom string property to Amplitude event.
		 * You can add any number of custom string properties, and they'll be
		 * submitted to Amplitude along with the other details of the event.
		 */
		public AnalyticsEvent WithProperty(String name, String stringValue)
		{
			AnalyticsProperty prop = new AnalyticsProperty();
			prop.type = AnalyticsProperty.STRING_TYPE;
			prop.name = name;
			prop.stringValue = stringValue;

			// Properties are kept in insertion order and duplicates are allowed; in reportEvent a
			// later put with the same name overwrites the earlier one in the JSON, e.g.
			// ("Page","A") then ("Page","B") sends Page=B.
			this.properties.add(prop);

			return this;
		}

		/**
		 * This method is used to add an custom integer property to Amplitude event.
		 * You can add any number of custom integer properties, and they'll be
		 * submitted to Amplitude along with the other details of the event.
		 */
		public AnalyticsEvent WithProperty(String name, int intValue)
		{
			AnalyticsProperty prop = new AnalyticsProperty();
			prop.type = AnalyticsProperty.INT_TYPE;
			prop.name = name;
			prop.intValue = intValue;

			this.properties.add(prop);

			return this;
		}
	}

	private boolean isDevelopmentBuild;

	/**
	 * Static so initialize can set them before the constructor reads them.
	 */
	private static String amplitudeAPIKeyProduction;
	private static String amplitudeAPIKeyDevelopment;

	private Thread.UncaughtExceptionHandler googleCrashHandler;

	private static AnalyticsEventReporter instance = null;

	public static AnalyticsEventReporter getInstance()
	{
		return instance;
	}

	static void initialize(Context applicationContext, Application application, ApplicationInfo applicationInfo, String apiKeyDevelopment, String apiKeyProduction)
	{
		amplitudeAPIKeyDevelopment = apiKeyDevelopment;
		amplitudeAPIKeyProduction = apiKeyProduction;

		// The keys must be assigned before this line because the constructor chooses between them;
		// a second call replaces instance and installs another handler that chains to the first.
		instance = new AnalyticsEventReporter(applicationContext, application, applicationInfo);
	}

	private AnalyticsEventReporter(Context context, Application application, ApplicationInfo applicationInfo)
	{
		isDevelopmentBuild = (AppProperties.getInstance().shouldUseDebugAmplitudeEnvironment());
		String amplitudeAPIKey = isDevelopmentBuild ? amplitudeAPIKeyDevelopment : amplitudeAPIKeyProduction;
		// Amplitude is set up with the selected key and then tracks foreground sessions for the
		// given Application.
		Amplitude.getInstance().initialize(context, amplitudeAPIKey).enableForegroundTracking(application);

		Logger.write("This is " + (isDevelopmentBuild ? "" : "not ") + "a development build; using the " + (isDevelopmentBuild ? "development" : "production") + " Amplitude key");

		// Keep the previous handler so uncaught exceptions can be passed on to it.
		googleCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		// From here on, an uncaught exception on any thread reaches uncaughtException below.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void reportEventAsJSON(String eventAsJSON)
	{
		/* Not implemented. */
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		Logger.write("There was an uncaught exception: ", throwable);

		// Null when no default handler existed before; the exception is then only logged.
		if (googleCrashHandler != null)
		{
			googleCrashHandler.uncaughtException(thread, throwable);
		}
	}

	public void reportLaunchEvent(boolean payerStatus)
	{
		setStringUserProperty("App Store", "Google Play");

		// The user counts as a payer if the caller says so or the facade reports any purchased
		// IAP; the null check covers getInstance returning null.
		boolean isPayer = (IAPFacade.getInstance() != null) && IAPFacade.getInstance().isAnyIAPPurchased();
		setPayerStatus(payerStatus || isPayer);

		reportEvent(AnalyticsEvent.named("App Launch"));
	}

	public void reportEvent(AnalyticsEvent event)
	{
		if (event == null)
			return;

		// Events with an empty name are dropped after a log line and never reach Amplitude.
		if (event.name.equals(""))
		{
			Logger.write("The Amplitude event did not contain a \"name\" attribute; not recording it.");
			return;
		}

		// With no properties the event is sent by name alone, without a JSON object.
		if (event.properties.size() == 0)
		{
			Amplitude.getInstance().logEvent(event.name);
			Logger.write("Sending Amplitude event \"" + event.name + "\" for user ID " + Amplitude.getInstance().getDeviceId() + ".");
		}
		else
		{
			JSONObject eventProperties;

			try
			{
				eventProperties = new JSONObject();
				StringBuilder propertyValues = new StringBuilder("[");

				for (AnalyticsProperty prop : event.properties)
				{
					// A property with an empty name or type is skipped, and the rest of the event
					// is still sent.
					if (prop.name.equals("") || prop.type.equals(""))
					{
						Logger.write("Found a property of an Amplitude event that did not contain the required \"type\" or \"name\" attribute; skipping it.");
						continue;
					}

					if (prop.type.equals(AnalyticsProperty.STRING_TYPE))
					{
						// An empty string value is treated as missing; int properties have no such
						// check, so 0 is sent as is.
						if (prop.stringValue.equals(""))
						{
							Logger.write("An Amplitude event property was marked as type \"string\", but had no \"stringValue\" attribute; skipping it.");
							continue;
						}

						eventProperties.put(prop.name, prop.stringValue);
						propertyValues.append(prop.name).append(": ").append(prop.stringValue);
					}

					if (prop.type.equals(AnalyticsProperty.INT_TYPE))
					{
						eventProperties.put(prop.name, prop.intValue);
						propertyValues.append(prop.name).append(": ").append(prop.intValue);
					}
				}

				Logger.write("Sending Amplitude event \"" + event.name + "\" for user ID " + Amplitude.getInstance().getUserId() + " with properties: " + propertyValues.toString() + "]");
				// Sent after the loop even if every property was skipped, in which case the JSON
				// object is empty.
				Amplitude.getInstance().logEvent(event.name, eventProperties);
			}
			catch (JSONException e)
			{
				// A JSONException from any put abandons the whole event, so nothing is sent.
				Logger.write("There was an exception when serializing an Amplitude event.", e);
			}
		}
	}

	public void setStringUserProperty(String propertyName, String propertyValue)
	{
		Logger.write("Setting Amplitude string user property: [" + propertyName + " = " + propertyValue + "]");

		// Each call sends one Identify that sets a single user property, replacing any earlier
		// value for that name.
		Amplitude.getInstance().identify(new Identify().set(propertyName, propertyValue));
	}

	public void setIntUserProperty(String propertyName, int propertyValue)
	{
		Logger.write("Setting Amplitude int user property: [" + propertyName + " = " + propertyValue + "]");

		Amplitude.getInstance().identify(new Identify().set(propertyName, propertyValue));
	}

	public void setPayerStatus(boolean isPayer)
	{
		// Stored as the strings "true" and "false", not as a boolean property.
		setStringUserProperty("Is Payer", isPayer ? "true" : "false");
	}

	public void iapWasPurchased(String iapID)
	{
		// The payer flag is set before the purchase event is sent.
		setPayerStatus(true);
		reportEvent(AnalyticsEvent.named("IAP Purchase").WithProperty("IAP ID", iapID));
	}

	public void reportEvent(String name, String category, String data)
	{
		// Both values go in as string properties, so an empty category or data value is dropped by
		// reportEvent's empty-string check.
		reportEvent(AnalyticsEvent.named(name).WithProperty("Category", category).WithProperty("Data", data));
	}

	public void reportPageView(String name)
	{
		reportEvent(AnalyticsEvent.named("Page View").WithProperty("Page", name));
	}
}
