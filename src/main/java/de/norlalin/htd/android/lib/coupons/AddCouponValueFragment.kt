/*
 * Lets the user enter a coupon amount as a two-decimal number with a comma, shifting each typed
 * digit in from the right, and opens PurchaseCouponFragment for amounts of at least 1. Each edit
 * is rewritten by formatValue or deleteLastDigit and written back through setDisplayText, which
 * tags the field so the change callback this causes is skipped once. View lookups go through
 * getCachedView, whose map is cleared in onDestroyView.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.CommonDialogs
import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton

class AddCouponValueFragment : BaseFragment2() {

    override fun getScreenName(): String = "AddCouponValueFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_add_coupon_value, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        focusAndMoveCursorToEnd()
        showKeyboard()

        (getCachedView(R.id.acv_coupon_value) as EditText).setOnClickListener {
            focusAndMoveCursorToEnd()
        }

        (getCachedView(R.id.acv_coupon_value) as EditText).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_UP) {
                    deleteLastDigit()
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        (getCachedView(R.id.acv_coupon_value) as EditText).addTextChangedListener(object :
            SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                // A set tag marks text that was set by this fragment itself
                if ((getCachedView(R.id.acv_coupon_value) as EditText).tag == null) {
                    formatValue()
                } else {
                    (getCachedView(R.id.acv_coupon_value) as EditText).tag = null
                }
            }
        })

        (getCachedView(R.id.acv_coupon_value) as EditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCoupon()
            }
            // Every editor action is reported as consumed, not just Done.
            return@setOnEditorActionListener true
        }

        (getCachedView(R.id.acv_buy_coupon) as BrandedButton).setOnClickListener {
            submitCoupon()
        }
    }

    private fun showKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Posted to the field's queue so focus and cursor are set after the current text change is
     * applied; the cursor at the end keeps new digits going to the right.
     */
    private fun focusAndMoveCursorToEnd() {
        (getCachedView(R.id.acv_coupon_value) as EditText).post {
            (getCachedView(R.id.acv_coupon_value) as EditText).requestFocus()
            (getCachedView(R.id.acv_coupon_value) as EditText).setSelection((getCachedView(R.id.acv_coupon_value) as EditText).text.length)
        }
    }

    private fun submitCoupon() {
        val digits = getDigits()
        val amount = parseAmount(digits)

        // For example "0,50" parses to 0.5 and shows the invalid-coupon dialog, while "1,00"
        // navigates on.
        if (amount < 1) {
            CommonDialogs.showCouponInvalidInfo(context)
        } else {
            navigateTo(
                PurchaseCouponFragment.newInstance(amount)
            )
        }
    }

    private fun deleteLastDigit() {
        val valueWithoutComma = getDigits()

        valueWithoutComma.removeAt(valueWithoutComma.size - 1)

        // Padding keeps at least three digits: "0,12" gives 012, then 01, then 001, shown as
        // "0,01".
        if (valueWithoutComma.size < 3) {
            valueWithoutComma.add(0, '0')
        }

        val newText = formatWithComma(valueWithoutComma)

        setDisplayText(newText)
    }

    private fun formatValue() {
        val amountWithoutComma = getDigits()
        // A deletion that sent no key event (soft keyboards) leaves fewer than three digits: pad
        // on the left as deleteLastDigit does, e.g. "1,2" becomes "0,12".
        if (amountWithoutComma.size < 3) {
            while (amountWithoutComma.size < 3) amountWithoutComma.add(0, '0')
            setDisplayText(formatWithComma(amountWithoutComma))
            return
        }
        val amountAsDouble = parseAmount(amountWithoutComma)

        // A typed digit arrives at the end, so the leading digit is dropped when it is zero or
        // five digits are present: "0,125" gives 0125, then 125, shown as "1,25".
        if (amountWithoutComma[0] == '0' || amountWithoutComma.size > 4) {
            amountWithoutComma.removeAt(0)
        }

        // Amounts above 50 are capped at 50,00
        if (amountWithoutComma.size >= 4 && amountAsDouble > 50) {
            // amountAsDouble was parsed before the step above: "12,345" parses to 123.45, is cut
            // to 2345 and then rewritten as 5000, "50,00". This second removal only applies when
            // six or more digits arrived.
            if (amountWithoutComma.size > 4) {
                amountWithoutComma.removeAt(0)
            }

            amountWithoutComma[0] = '5'

            for (i in 1 until amountWithoutComma.size) {
                amountWithoutComma[i] = '0'
            }
        }

        setDisplayText(formatWithComma(amountWithoutComma))
    }

    /**
     * Setting the tag before setText lets the resulting change callback clear it and skip
     * formatValue instead of reformatting again.
     */
    private fun setDisplayText(newText: CharSequence) {
        (getCachedView(R.id.acv_coupon_value) as EditText).tag = newText

        (getCachedView(R.id.acv_coupon_value) as EditText).setText(newText)
        focusAndMoveCursorToEnd()
    }

    // Inserts the decimal comma before the last two digits
    private fun formatWithComma(amount: ArrayList<Char>): String {
        // Works on a copy so the caller's list keeps only digits; needs at least two digits, e.g.
        // 125 becomes "1,25".
        val tmp = ArrayList(amount)
        tmp.add(amount.size - 2, ',')

        return tmp.joinToString("")
    }

    /**
     * The last two digits become the decimals: 001 gives "0.01", i.e. 0.01.
     */
    private fun parseAmount(amountWithoutComma: ArrayList<Char>): Double {
        return formatWithComma(amountWithoutComma)
            .replace(",", ".")
            .toDouble()
    }

    private fun getDigits(): ArrayList<Char> {
        val stringValue = (getCachedView(R.id.acv_coupon_value) as EditText).text.toString()
            .replace(",", "")

        return ArrayList(stringValue.toCharArray().asList())
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns null when the fragment has no view. A null lookup result is stored but searched
     * again next time, since only non-null hits return early.
     */
    private fun getCachedView(resourceId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        viewCache?.get(resourceId)?.let {
            return it
        }

        view?.let {
            val view = it.findViewById<View>(resourceId)
            viewCache!![resourceId] = view
            return view
        } ?: run {
            return null
        }
    }

    private fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Clearing here keeps cached views from pointing at a layout that a later onCreateView
     * replaces.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
