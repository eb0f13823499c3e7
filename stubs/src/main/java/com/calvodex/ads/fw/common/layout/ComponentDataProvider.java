// Replaces the maker's layout framework: the provider of one dashboard component's data.
package com.calvodex.ads.fw.common.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ComponentDataProvider
{
	JSONObject getDataModel(HttpServletRequest request, JSONObject params);
}
