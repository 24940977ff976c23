/*
 * Defines a closed set of integration failures, each pairing a fixed numeric code from 1 to 14
 * with a readable message. Callers can match exhaustively on the subtype or pass the code and
 * message on.
 */
package ee.almemex.integration

sealed class IntegrationError(val code: Int, val message: String) {

	class ApiKeyMissingError : IntegrationError(1, "API key missing")

	class ApiKeyInvalidError : IntegrationError(2, "API key is invalid")

	class AccountNotRegisteredError : IntegrationError(3, "Logtally account not registered")

	/**
	 * Code stays 4 whatever text the caller supplies.
	 */
	class CustomMessageError(message: String) : IntegrationError(4, message)

	class MeasurementNotFoundError : IntegrationError(5, "Measurement id not found")

	class MeasurementDeletedError : IntegrationError(6, "Measurement deleted")

	class ImageNotFoundError : IntegrationError(7, "Image file not found")

	class InternalError : IntegrationError(8, "Internal error")

	class PermissionsDeniedError : IntegrationError(9, "Required Android permissions were not granted")

	class DeviceUnlinkedError : IntegrationError(10, "The device has been unlinked from account")

	class SubscriptionEndedError : IntegrationError(11, "Logtally subscription has ended, payment due")

	class StorageForbiddenError : IntegrationError(12, "Storage module access forbidden")

	class ApiIntegrationForbiddenError : IntegrationError(13, "Logtally lacks permission to use api integration")

	/**
	 * The message embeds the missing field's key.
	 */
	class MissingCustomFieldError(fieldKey: String) : IntegrationError(14, "Missing custom field with key: $fieldKey")
}
