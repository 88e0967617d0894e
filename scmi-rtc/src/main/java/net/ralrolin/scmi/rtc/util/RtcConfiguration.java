/*
 * Thin wrapper over IProjectConfiguration that reads connector settings by key and derives the
 * repository base URL.
 */
package net.ralrolin.scmi.rtc.util;

import java.net.MalformedURLException;
import java.net.URL;

import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

public final class RtcConfiguration {

	private IProjectConfiguration projectConfiguration;

	public RtcConfiguration(IProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
	}

	public String getProjectAreaName(){
		return this.getProperty(Constants.PARAM_RTC_PROJ_AREA_NAME);		
	}	
	
	public String getStreamParam(){
		// Empty string, not null, when no stream is configured.
		return this.getProperty(Constants.PARAM_RTC_STREAM,"");
	}
	
	public IProjectConfiguration getProjectConfiguration() {
		return projectConfiguration;
	}
	
	public void setProperty(String key, String value) {
		this.projectConfiguration.setProperty(key, value);
	}

	public String getProperty(String key) {
		return this.projectConfiguration.getProperty(key);
	}
	
	public String getProperty(String key, String defaultValue) {
		return this.projectConfiguration.getProperty(key, defaultValue);
	}
	
	public String getReposBaseURL(){
		String url = this.projectConfiguration.getProperty(Constants.SERVER_BASE);
		int port=0;
		try {
			URL urlCheck = new URL(url);
			port = urlCheck.getPort();
		} catch (MalformedURLException e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR,"Invalid project location.");
		}
		if(url.endsWith(String.valueOf(port))){
			url += "/";
		}
		if(url.endsWith("/")){
			url += "ccm";
		}
		return url;
	}	
}
