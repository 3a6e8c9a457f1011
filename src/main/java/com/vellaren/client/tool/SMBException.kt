/*
 * Exception that carries only a message, with no error code.
 */
package com.vellaren.client.tool

class SMBException(message: String) : Exception(message)
