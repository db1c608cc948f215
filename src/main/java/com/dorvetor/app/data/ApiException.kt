package com.dorvetor.app.data

/** An error answer from the backend: its HTTP status and the message to show. */
class ApiException(val statusCode: Int, override val message: String) : Exception(message)
