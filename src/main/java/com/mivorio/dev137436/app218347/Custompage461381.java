/*
 * Shows one page in a WebView inside a toolbar activity, with a refresh menu item, Back navigation
 * through page history, an ad slot and saved state. onCreate configures the WebView and picks the
 * first page: an asset path from the launching intent first, then saved state, then a string
 * resource. PageWebViewClient sends each navigation through handleUrlLoading, which hands special
 * schemes to other apps and, while handleExternalUrls is set, opens web links in a browser; its
 * page callbacks drive loadingPage and the refresh spinner. PageChromeClient and
 * onRequestPermissionsResult share geoCallback and geoOrigin to answer a page's location request
 * after the runtime permission prompt.
 */
package com.mivorio.dev137436.app218347;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage461381 extends MivorioActivity {
    /**
     * Request code that ties both requestPermissions calls in PageChromeClient to the matching
     * case in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult grants the
	 * page access only if every entry comes back granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage461381_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Static, so a single checker instance serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Assigned in onCreate and set to null by onRenderProcessGone, which is why the menu, key and
	 * lifecycle handlers check it before use.
	 */
	WebView webView;
	/**
	 * Last non-blank URL whose load started. Refresh, the Retry button and showConnectionError's
	 * main-page test all read it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause. showConnectionError builds no dialog while it is
	 * false.
	 */
	private boolean resumed;
	int appNameRes = -1;
	private int navigationIndex = -1;
	private boolean handleExternalUrls = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished or onRenderProcessGone.
     * onCreateOptionsMenu reads it so that a menu built in the middle of a load starts with the
     * spinner showing.
     */
    private boolean loadingPage = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * geoCallback and geoOrigin hold a pending location request while the rationale dialog or
     * system prompt is open. onRequestPermissionsResult clears them once it has answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // -1 marks the id as not read yet, so it is looked up at most once per instance.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameId(this);

        setToolbarTitle(R.string.Custompage461381_activity_title);

		 // The sync manager must exist before getInstance is called in onPageFinished, onResume
		 // and onPause. Creating it here covers all three calls.
		 CookieSyncManager.createInstance(this);

		// Initialize the WebView
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// Location is enabled in the settings only when the flag is set. When it is not set,
		// onGeolocationPermissionsShowPrompt refuses every request anyway.
		if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +  "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets a secure page load some insecure subresources. Third-party
			// cookies are accepted so that embedded content keeps its sessions.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives these four zoom and viewport settings together. The on-screen zoom
		// buttons stay hidden, so pinch zoom works without them.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// The WebView does not save downloads itself. The URL and MIME type go to a VIEW intent,
		// and if no app takes it, the URL opens in a browser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("com.mivorio.dev137436.app218347.NAVIGATION_PAGE");

		// A null or empty extra counts as none. A non-empty extra wins even when saved state
		// exists, so a recreated activity reloads the asset page.
		if ((navigationPage != null) && !navigationPage.equals("")) {
			navigationPage = "file:///android_asset/" + "Custompage461381" + navigationPage;
			webView.loadUrl(navigationPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
	    }
		else
			webView.loadUrl(getString(R.string.Custompage461381_webview_content));

        // Add an ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.BOTTOM);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can swap its action view. If a load is already
        // running when the menu is built, the spinner appears at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loadingPage)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

	MenuItem refreshItem;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl rather than the WebView's own URL. After an error has blanked
        // the page, this brings back the failed page instead of reloading about:blank.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Replaces the item with the progress layout. onPageFinished and onRenderProcessGone restore
	 * it by setting the action view back to null.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad goes into the same bottom container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.BOTTOM);
    }

    final class PageChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The request ends one of three ways: refused at once, granted at once, or held in
            // geoCallback until the user answers the permission prompt.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (ContextCompat.checkSelfPermission(Custompage461381.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage461381.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The third argument, false, tells the WebView not to remember the decision, so
                // the page's next request comes back through this method.
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any dialog opens, so the button listeners and
            // onRequestPermissionsResult can answer the request later.
            geoCallback = callback;
            geoOrigin = origin;

            // The explanation dialog appears if either permission needs a rationale. OK leads to
            // the system request, while Cancel or dismissing the dialog denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage461381.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage461381.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage461381.this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                return;
                            }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new AlertDialog.Builder(Custompage461381.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(Custompage461381.this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
            }
		}
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. Example: an estimate of 5 MB raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // The result is used only while a request is pending; otherwise it goes to the
                // superclass. Empty grantResults counts as denied, and {GRANTED, DENIED} also
                // gives false because one refusal is enough.
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else
                        granted = false;
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Clearing both fields means a later result cannot answer the same callback a
                    // second time.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. If the lookup or the call
     * throws, the exception is dropped and nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL that was handed off or allowed to load. The about:blank branch of
		 * handleUrlLoading replays it.
		 */
		String lastUrl = "";
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
            return super.shouldInterceptRequest(view, url);
        }
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }

		@Override
	    public void onPageFinished(WebView view, String url) {
			// Clearing the flag and the spinner here covers loads that end in an error page as
			// well.
			loadingPage = false;
            if (refreshItem != null)
			    MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			// After showConnectionError blanks the page, the history is cleared, so onKeyDown's
			// canGoBack check finds no earlier page to step back to.
			if (url.equals("about:blank"))
				view.clearHistory();
	    }
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the page that failed, for Retry and
			// refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;

			loadingPage = true;
			startRefreshAnimation();
	    }

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app process alive after the renderer dies. webView is null
			// from then on, and calls guarded by a null check are skipped. The load it was running
			// never finishes, so its spinner is stopped here.
			loadingPage = false;
			if (refreshItem != null)
			    MenuItemCompat.setActionView(refreshItem, null);
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
	     * Blanks the page and offers a retry when the current page fails to load.
	     */
		private void showConnectionError(final WebView view, String url) {
			// Only failures of the URL in currentUrl count. A failing image or script has a
			// different URL and is ignored. When the activity is paused or finishing, the page is
			// still blanked but no dialog is shown.
			if ((currentUrl != null) && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage461381.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The blank page never overwrote currentUrl, so Retry reloads the page
							// that failed.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

    	@SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
    		// The older and newer error callbacks both go through showConnectionError. The newer
    		// one takes the URL from the request.
    		showConnectionError(view, failingUrl);
        }

		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error){
			showConnectionError(view, request.getUrl().toString());
        }

		@TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both shouldOverrideUrlLoading variants end in handleUrlLoading. This one already has
			// a parsed Uri.
			return handleUrlLoading(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed: returning true stops the WebView from loading
			// anything, and the value is still recorded as lastUrl.
			if ((url != null) && !url.equals(""))
				return handleUrlLoading(view, Uri.parse(url));

			lastUrl = url;
	    	return true;
	    }

		/**
		 * lastUrl is recorded before the attempt, so a later about:blank can replay it. If the
		 * start fails, the method returns false, and an errorStringResId of 0 means no toast.
		 */
		private boolean startActivityForUrl(String action, Uri uri, int errorStringResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
			}
			if (errorStringResId != 0)
				Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Works like startActivityForUrl, but IntentLauncher.createIntent builds the intent and
		 * any failure shows the same no-app toast.
		 */
		private boolean startIntentForUrl(Uri uri, String scheme) {
			lastUrl = uri.toString();
			boolean noAppFound = false;

			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				noAppFound = true;
			}

			if (noAppFound)
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URL because it was handed off or
		 * dropped, and false to let it load in place. Intent links are tested first, then the
		 * fixed scheme list, then the handleExternalUrls choice.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Intent links are always consumed, even when launching fails; the failure only shows
			// a toast.
			if (UriUtils.isIntentScheme(uri)) {
				boolean result = IntentLauncher.launchUri(Custompage461381.this, uri);
				if (!result)
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}

	        // Each special scheme is converted with UriConverter and started in another app. true
	        // is returned whether or not an app was found, so the WebView never tries these
	        // schemes itself.
	        if ("tel".equals(scheme)) {
				uri = UriConverter.convert(UriUtils.getSchemeSpecificPart(uri), 5432);
				startActivityForUrl(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
	        	return true;
	        }
			else if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriConverter.convert(uri, 5432);
				startIntentForUrl(uri, scheme);
				return true;
			}
	        else if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				startActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
	        	return true;
	        }
	        else if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				startActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
	        	return true;
	        }
			else if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				startActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				startActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode, non-web schemes are returned as false so they load in place. Every
			// other URL is converted and opened in a browser while the WebView stays on its
			// current page.
			if (handleExternalUrls) {
				Uri convertedUri = null;
				String convertedUrl = null;
				try {
					boolean nonWebScheme = UriUtils.isNonWebScheme(uri);
					if (nonWebScheme) {
						lastUrl = url;
						return false;
					}
					convertedUri = UriConverter.convert(uri);
					convertedUrl = convertedUri.toString();
					try {
						IntentLauncher.openInBrowser(view.getContext(), convertedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = convertedUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isNonWebScheme(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
					else if (convertedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(convertedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = convertedUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();

					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url))
				return false;
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSpecialUri = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isSpecialUri = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isSpecialUri)
					handleUrlLoading(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			else {
				// Any other URL loads in the WebView and becomes lastUrl.
				lastUrl = url;
				return false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the WebView history first. It falls to the default behaviour only
	    // when there is no earlier page or the WebView is gone.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

    	// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
    	CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onPause() {
        super.onPause();
		invokeWebViewMethod("onPause");
	   	CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // This saved state is restored in onCreate only when the intent carries no navigation
	    // extra.
	    if (webView != null)
	        webView.saveState(outState);
	}

	@Override
	protected void setContentView() {
		// The webview_main layout supplies the webView1 and contentAdLayout views that onCreate
		// looks up.
		setContentView(R.layout.webview_main);
	}
}
