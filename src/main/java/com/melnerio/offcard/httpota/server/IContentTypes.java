package com.melnerio.offcard.httpota.server;

/**
 * Interface for content types which can be send as http response.
 * 
 */
public interface IContentTypes {

}
