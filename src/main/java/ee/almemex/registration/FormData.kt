package ee.almemex.registration

/**
 * Email may be blank but not invalid. Name and passphrase must be VALID.
 */
data class FormData(val name: FieldState, val email: FieldState, val passphrase: FieldState) {
    fun isValid() = name.isValid && email.validation != ValidationState.INVALID && passphrase.isValid
}
