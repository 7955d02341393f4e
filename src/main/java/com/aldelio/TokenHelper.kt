/*
 * Writes the push token to a fixed-name text file in the caller's directory, where the tests read
 * it back.
 */
package com.aldelio

import java.io.File

object TokenHelper {

	private const val TOKEN_FILE_NAME = "fcm_token.txt"

	/**
	 * The token is the whole content of fcm_token.txt under dir, replacing an earlier one, so the
	 * game finds the newest token there. A write failure is thrown to the caller.
	 */
	fun saveToken(dir: File, token: String) {
		File(dir, TOKEN_FILE_NAME).writeText(token)
	}
}
