/*
 * Callback that receives the raw bytes returned for an APDU command.
 */
package com.lanbemex.duosim2;

public interface ApduResponse { 

	public void apduResponse(byte[] ret);

}
