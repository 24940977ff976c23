/*
 * Callbacks a registration form uses to report submission, success and errors.
 */
package ee.almemex.registration

interface FormListener {
    fun onSuccess(isLegalEntity: Boolean)

    fun onSubmit(data: RegistrationForm)

    fun onError(isLegalEntity: Boolean, reason: String)
}
