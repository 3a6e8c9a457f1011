/*
 * Exception carrying an integer code, zero unless given, besides its message.
 */
package com.vellaren.client.tool

class OPDSException(val code:Int = 0,message: String) :Exception(message) {
}
