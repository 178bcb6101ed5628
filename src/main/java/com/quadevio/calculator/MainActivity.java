/*
 * Runs a calculator screen with two modes. In tradition mode each operator key finishes the
 * pending lastOperand, operator and entry step, and the memory keys work; in formula mode the keys
 * build a spaced infix string with parentheses that is evaluated with precedence. Key handlers
 * share the string fields and flags declared below. Every computation goes through evaluate, which
 * orders tokens with toPostfix and reduces them with computeBinary on BigDecimal. Results are
 * formatted by addThousandsSeparators, logged by recordCalculation into a history list in a
 * sliding drawer, and kept across recreation through the saved-state bundle.
 */
package com.quadevio.calculator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.quadevio.calculator.base.BaseActivity;
import com.quadevio.calculator.setting.SettingActivity;
import com.quadevio.libs.textview.AutoResizeToCorpInsideTextView;

import app.calculator.support.ButtonStyles;
import app.calculator.support.HistoryDatabase;
import app.calculator.support.StoragePaths;
import app.log.AppLogger;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.StringTokenizer;

import adapter.HistoryAdapter;

import files.FileUtils;

/**
 * Extends BaseActivity, which supplies the preferences, tag and backKeyIntercepted members used
 * below.
 */
public class MainActivity extends BaseActivity {
    /**
     * In formula mode expression holds the spaced formula text, for example " ( -5 ) × 3 + ". In
     * tradition mode it holds only the pending operator, optionally followed by its second operand
     * (" + " or " + 3"). currentInput is the number on the result view without separators; it may
     * carry a leading "-" and a trailing "%", and becomes "ERROR" on some failures. memoryValue is
     * the M register, kept as a plain number string; the C key does not touch it.
     */
    private String expression = "", currentInput = "0", memoryValue = "0";
    /**
     * traditionMode picks which handlers run. firstRun lets applyTheme reset state only on the
     * first pass or on a mode switch. justCalculated is set by every evaluate call and makes the
     * next digit or point start a new number. numberEntered says currentInput was typed since the
     * last operator and still has to be appended before evaluating. error blocks most keys until a
     * digit, point or clear resets it. needsCloseParen marks an open " ( " around a negative
     * number in formula mode. firstLaunch is cleared on the first onResume.
     */
    private boolean traditionMode = true, firstRun = true, justCalculated = false, numberEntered = true, error = false, needsCloseParen = false, firstLaunch = true;
    /**
     * lastOperand is the left operand of the tradition-mode pending operation and, after "=", the
     * running result; lastAction is the pending operator string that updateOperatorIcons
     * highlights, or "" for none.
     */
    private String lastOperand = "0", lastAction = "";
    private SlidingDrawer drawer;
    private LinearLayout drawerContent;
    private ImageView luckyIcon;
    private LinearLayout historyLayout;
    private ListView historyListView;
    private ImageButton drawerHandle;
    private ImageButton memoryClearButton;
    private ImageButton memoryRecallButton;
    private ImageButton memoryStoreButton;
    private ImageButton memoryPlusButton;
    private ImageButton memoryMinusButton;
    private ImageButton digitZeroButton;
    private ImageButton digitOneButton;
    private ImageButton digitTwoButton;
    private ImageButton digitThreeButton;
    private ImageButton digitFourButton;
    private ImageButton digitFiveButton;
    private ImageButton digitSixButton;
    private ImageButton digitSevenButton;
    private ImageButton digitEightButton;
    private ImageButton digitNineButton;
    private ImageButton pointButton;
    private ImageButton percentButton;
    private ImageButton clearButton;
    private ImageButton deleteButton;
    private ImageButton addButton;
    private ImageButton minusButton;
    private ImageButton multiplyButton;
    private ImageButton divideButton;
    private ImageButton plusOrMinusButton;
    private ImageButton openParenButton;
    private ImageButton closeParenButton;
    private ImageButton settingButton;
    private ImageButton equalButton;
    private HistoryDatabase historyStore;
    private HistoryAdapter historyAdapter;
    /**
     * Refilled in place by refreshHistory; it is the list handed to the adapter when the adapter
     * is first built.
     */
    private List historyItems;
    /**
     * Maps each binary operator symbol to its precedence and is filled in onCreate. isOperator
     * counts a token as an operator only if it is a key here, so the map must be filled before any
     * evaluate call.
     */
    private final HashMap operatorPrecedence = new HashMap();
    /**
     * Created once in onCreate, played on each key press while BEEP is set, and released in
     * onDestroy.
     */
    private MediaPlayer beepPlayer;
    private FrameLayout rootLayout;

    /**
     * Formats a plain number string for the result view. It returns the input unchanged for
     * "ERROR", when the comma preference is off, or when the text has an "E" exponent. Otherwise
     * it drops existing commas, sets aside a leading minus, and inserts a comma every three digits
     * leftward from the decimal point, or from the end before a trailing "%". Example:
     * "-1234567.89" becomes "-1,234,567.89", and "-12345%" becomes "-12,345%".
     */
    private String addThousandsSeparators(String value) {
        if ( value.equalsIgnoreCase("ERROR") ) {
            return value;
        }
        boolean separator = preferences.getBoolean("comma", true);
        String output;
        if (separator) {
            if ( value.contains("E") ) {
                return value;
            } else {
                output = value.replace(",", "");
            }
        } else {
            return value;
        }
        String prefix = "";
        if ( output.startsWith("-") ) {
            output = output.substring(1);
            prefix = "-";
        }
        int dotIndex = output.indexOf(".");
        if ( dotIndex == -1 ) {
            dotIndex = output.endsWith("%") ? output.length() - 1 : output.length();
        }
        // Each insert lands left of the previous one, so dotIndex stays a valid reference point:
        // for "1234567.89" dotIndex is 7, a comma goes in at 4 and then at 1, and the loop stops
        // at i = 9.
        int i = 3;
        while ( i < dotIndex ) {
            output = output.substring(0, dotIndex - i) + "," + output.substring(dotIndex - i);
            i += 3;
        }
        return prefix + output;
    }

    private AutoResizeToCorpInsideTextView expressionView;
    private AutoResizeToCorpInsideTextView resultView;
    private LinearLayout copyPasteAlertLayout;
    private Button copyButton;
    private Button pasteButton;
    private Button cleanHistoryButton;

    /**
     * Formula-mode operator key. It moves the pending operand into expression, evaluates what is
     * there so the result view shows a running total, and then appends the spaced operator. While
     * an error is pending it does nothing. Evaluating before the operator is appended means the
     * evaluated text always ends with an operand or ")".
     */
    private void applyOperator(String operator) {
        if (this.error) {}
        else {
            // A negative number was opened with " ( " by toggleSign, so its closing parenthesis is
            // written together with it: " ( " plus "-5" becomes " ( -5 ) " before the operator is
            // added.
            if (this.needsCloseParen) {
                this.expression += this.currentInput + " ) ";
                this.currentInput = evaluate(this.expression);
                this.expression += operator;
                this.numberEntered = false;
                this.needsCloseParen = false;
            } else {
                // A fresh number: "3 + " with currentInput "4" and operator " × " evaluates "3 +
                // 4" to 7 for display and leaves "3 + 4 × ".
                if (this.numberEntered) {
                    this.expression += this.currentInput;
                    this.currentInput = evaluate(this.expression);
                    this.expression += operator;
                    this.numberEntered = false;
                } else {
                    // No new number since the last key: after ")" the closed group is evaluated
                    // and the operator follows it.
                    if (this.expression.endsWith(" ) ")) {
                        this.currentInput = evaluate(this.expression);
                        this.expression += operator;
                    } else if (this.expression.endsWith(" + ")) {
                        this.expression = this.expression.substring(0, this.expression.length()-3);
                        this.expression += operator;
                    } else if (this.expression.endsWith(" - ")) {
                        this.expression = this.expression.substring(0, this.expression.length()-3);
                        this.expression += operator;
                    } else if (this.expression.endsWith(" \u00d7 ")) {
                        this.expression = this.expression.substring(0, this.expression.length()-3);
                        this.expression += operator;
                    } else if (this.expression.endsWith(" \u00f7 ")) {
                        this.expression = this.expression.substring(0, this.expression.length()-3);
                        this.expression += operator;
                    } else if (this.expression.endsWith(" % ")) {
                        this.expression = this.expression.substring(0, this.expression.length()-3);
                        this.expression += operator;
                    } else {
                        // Reached when expression is empty, as after "=" in formula mode, so the
                        // previous result in currentInput becomes the first operand. A negative
                        // result is wrapped in " ( " and needsCloseParen is set so that a later
                        // key closes it.
                        if (this.expression.isEmpty()) {
                            String currentInputSign = this.currentInput.substring(0, 1);
                            if (currentInputSign.equalsIgnoreCase("-")) {
                                this.expression += " ( ";
                                this.needsCloseParen = true;
                            }
                        }
                        this.expression += this.currentInput;
                        this.currentInput = evaluate(this.expression);
                        this.expression += operator;
                    }
                }
            }
            this.expressionView.setText(this.expression);
            this.expressionView.resizeText();
            this.resultView.setText(addThousandsSeparators(this.currentInput));
            this.resultView.resizeText();
        }
    }

    /**
     * Formula-mode % key. It marks currentInput with a trailing "%", which evaluate later turns
     * into one hundredth of the number, so "50%" becomes 0.50. An error is wiped first, a number
     * directly after ")" is refused, and a finished result is replaced by "0%" instead of being
     * marked. Pressing it twice still leaves a single "%".
     */
    private void applyPercent() {
        if ( error ) {
            this.expression = "";
            this.expressionView.setText("");
            this.expressionView.resizeText();
            this.currentInput = "";
            error = false;
        } else if ( this.expression.endsWith(" ) ") ) {
            return;
        }

        if ( this.justCalculated ) {
            this.currentInput = "";
            this.justCalculated = false;
        }

        if (this.currentInput.isEmpty()) {
            this.currentInput = "0%";
        }
        if (!this.currentInput.contains("%")) {
            this.currentInput = this.currentInput + "%";
        }
        this.resultView.setText(addThousandsSeparators(this.currentInput));
        this.resultView.resizeText();
        this.numberEntered = true;
    }

    /**
     * Appends the finished calculation to the history store and reloads the drawer list. In
     * tradition mode the left operand is not part of expression, so it is put in front:
     * lastOperand "5" and expression " + 3" store "5 + 3 = ". The result is read from the result
     * view, so it carries thousands separators or "ERROR". The third value is "1" when error is
     * set and "0" otherwise, and history taps reuse only "0" rows. Callers must run it before
     * overwriting lastOperand.
     */
    private void recordCalculation() {
        String expressionRecord;
        if (traditionMode) {
            expressionRecord = this.lastOperand + this.expression + " = ";
        } else {
            expressionRecord = this.expression + " = ";
        }
        String resultRecord = this.resultView.getText().toString();

        if (this.error) {
            this.historyStore.addHistory(expressionRecord, resultRecord, "1");
        }
        else {
            this.historyStore.addHistory(expressionRecord, resultRecord, "0");
        }
        refreshHistory();
    }

    /**
     * Adds one digit to currentInput, or a whole number string when called from the paste path. An
     * error clears the entry first, and in formula mode also clears the expression view. A digit
     * right after ")" is ignored, and after a calculation a new number is started. A lone zero is
     * replaced instead of extended, keeping any sign or "%" around it, and a digit goes in front
     * of a trailing "%", so "12%" plus "3" gives "123%".
     */
    private void appendDigit(String digit) {
        if ( this.error ) {
            this.expression = "";
            if ( ! this.traditionMode ) {
                this.expressionView.setText("");
                this.expressionView.resizeText();
            }
            this.currentInput = "";
            this.error = false;
        } else if ( this.expression.endsWith(" ) ") ) {
            return;
        }

        if ( this.justCalculated ) {
            this.currentInput = "";
            this.justCalculated = false;
        }

        // Leading-zero cases: "-0" plus "7" becomes "-7", and "0%" plus "7" becomes "7%".
        if (this.currentInput.equalsIgnoreCase("0")) {
            this.currentInput = "";
        } else if (this.currentInput.equalsIgnoreCase("-0")) {
            this.currentInput = "-";
        }
        if (this.currentInput.equalsIgnoreCase("0%")) {
            this.currentInput = "%";
        } else if (this.currentInput.equalsIgnoreCase("-0%")) {
            this.currentInput = "-%";
        }
        // The entry stops growing once it reaches 30 characters without commas. The check runs
        // before appending, so a multi-character paste is tested only against the current length.
        if (this.currentInput.replace(",", "").length() >= 30) {
            return;
        }
        if (!this.currentInput.isEmpty() && this.currentInput.substring(this.currentInput.length() - 1).equalsIgnoreCase("%")) {
            this.currentInput = this.currentInput.substring(0, this.currentInput.length() - 1) + digit + "%";
        } else {
            this.currentInput += digit;
        }
        this.resultView.setText(addThousandsSeparators(this.currentInput));
        this.resultView.resizeText();
        this.numberEntered = true;
    }

    /**
     * Flips the sign of the entry. Tradition mode only adds or removes the leading "-". Formula
     * mode refuses after ")" and starts from "0" after a result, so ± followed by digits types a
     * new negative number. It also keeps expression in step: going negative appends " ( " once and
     * sets needsCloseParen, and going positive removes a trailing " ( " and clears the flag. A
     * closed negative operand therefore shows as " ( -n ) ".
     */
    private void toggleSign() {
        if ( this.traditionMode ) {
            if ( error ) {
                return;
            }
            if (this.currentInput.substring(0, 1).equalsIgnoreCase("-")) {
                this.currentInput = this.currentInput.substring(1);
            } else {
                this.currentInput = "-" + this.currentInput;
            }
            this.resultView.setText(addThousandsSeparators(this.currentInput));
            this.resultView.resizeText();
            this.numberEntered = true;
        } else {
            if ( error ) {
                return;
            } else if (  this.expression.endsWith(" ) ") ) {
                return;
            }
            if(this.justCalculated){
                this.currentInput = "0";
                this.justCalculated = false;
            }

            if(this.currentInput.substring(0, 1).equalsIgnoreCase("-")){
                this.currentInput = this.currentInput.substring(1);

                if ( this.expression.endsWith(" ( ") ) {
                    this.expression = this.expression.substring(0, this.expression.length()-3);
                }

                this.needsCloseParen = false;
            }else{
                this.currentInput = "-" + this.currentInput;

                if ( !this.expression.endsWith(" ( ") ) {
                    this.expression += " ( ";
                }

                this.needsCloseParen = true;
            }

            this.expressionView.setText(this.expression);
            this.expressionView.resizeText();

            this.resultView.setText(addThousandsSeparators(this.currentInput));
            this.resultView.resizeText();

            this.numberEntered = true;
        }
    }

    /**
     * Tradition-mode operator key. If a number was typed after a bare pending operator, that step
     * is finished first: lastOperand "5", expression " + " and input "3" evaluate "5 + 3", show 8
     * and log it, so 5 + 3 × chains left to right without precedence. The shown value then becomes
     * the left operand, expression holds only the new operator, and justCalculated makes the next
     * digit start the right operand. Without a new number the call only swaps the pending
     * operator.
     */
    private void setPendingOperator(String operator) {
        if (this.error) {}
        else {
            if (this.numberEntered && ((this.expression.equalsIgnoreCase(" + ")) || (this.expression.equalsIgnoreCase(" - ")) || (this.expression.equalsIgnoreCase(" \u00d7 ")) || (this.expression.equalsIgnoreCase(" \u00f7 ")))) {
                this.expression += this.currentInput;
                this.currentInput = evaluate(this.lastOperand + this.expression);
                // On an evaluation failure it returns before touching lastOperand, expression or
                // the highlighted operator.
                if (this.error) {
                    return;
                }
                this.resultView.setText(addThousandsSeparators(this.currentInput));
                this.resultView.resizeText();
                recordCalculation();
            }
            this.lastOperand = this.currentInput;
            this.numberEntered = false;
            this.expression = operator;
            this.justCalculated = true;
            this.lastAction = operator;

            this.updateOperatorIcons();
        }
    }

    /**
     * Called at the start of most key handlers. It plays the beep when BEEP is set and vibrates
     * for 120 ms when VIBRATE is set, reading both preferences on each press.
     */
    private void playKeyFeedback() {
        if (preferences.getBoolean("BEEP", false)){
            beepPlayer.start();
        }

        if (preferences.getBoolean("VIBRATE", false)) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(120);
        }
    }

    /**
     * Computes a spaced infix string and returns the result as a plain string. Commas are stripped
     * and the text is stored under "lastCalc"; toPostfix then orders the tokens and a stack
     * reduces them. Failures show "ERROR" and return "0"; failures during computation also set
     * currentInput to "ERROR" and error to true. It always sets justCalculated, which is why a
     * digit typed after any evaluation starts a new number.
     */
    private String evaluate(String input) {
        String infixInput = input.replace(",", "");
        preferences.edit().putString("lastCalc", infixInput).apply();
        Queue postfixQueue = toPostfix(infixInput);
        this.justCalculated = true;
        Stack valueStack = new Stack();
        String result = "0";
        // toPostfix returns null for a ")" that has no matching "(".
        if (postfixQueue == null) {
            this.resultView.setText("ERROR");
            this.resultView.resizeText();
            return result;
        }
        Iterator tokenIterator = postfixQueue.iterator();
        while (tokenIterator.hasNext()) {
            String token = (String)tokenIterator.next();
            // Operands pop in reverse, so for postfix "8 2 -" the 2 comes off first and the result
            // is 8 - 2 = 6. Both pass through BigDecimal.toPlainString, so an exponent form left
            // by an earlier step, such as "1E+3", reaches computeBinary as "1000".
            if (isOperator(token)) {
                String operand2 = (String)valueStack.pop();
                BigDecimal bigDecimalOperand2 = new BigDecimal(operand2);
                String operand1 = (String)valueStack.pop();
                BigDecimal bigDecimalOperand1 = new BigDecimal(operand1);
                char operator = token.charAt(0);

                String calculationResult = computeBinary(bigDecimalOperand1.toPlainString(), bigDecimalOperand2.toPlainString(), operator);
                if(this.error){
                    this.currentInput = "ERROR";
                    this.resultView.setText("ERROR");
                    this.resultView.resizeText();
                    result = "0";
                    return result;
                }else {
                    valueStack.push(calculationResult);
                }
            } else if (token.endsWith("E")||token.endsWith("E-")) {
                this.error = true;
                this.currentInput = "ERROR";
                this.resultView.setText("ERROR");
                this.resultView.resizeText();
                result = "0";
                return result;
            } else {
                String numberToken;
                String calculationResult;
                // A trailing "%" scales the number by 0.01 before it enters the stack: "50%"
                // becomes 0.50.
                if (token.contains("%")) {
                    numberToken = token.substring(0, token.length() - 1);
                    BigDecimal bigDecimalNumber = new BigDecimal(numberToken);
                    BigDecimal divisor = new BigDecimal("0.01");
                    calculationResult = bigDecimalNumber.multiply(divisor).toString();
                    valueStack.push(calculationResult);
                } else {
                    valueStack.push(token);
                }
            }
        }
        // The bottom of the stack is the result; for a well-formed expression it is the only
        // element left.
        result = (String)valueStack.elementAt(0);

        // Results longer than 50 characters are reported as errors instead of being shown.
        if (result.length() > 50) {
            this.error = true;
            this.currentInput = "ERROR";
            this.resultView.setText("ERROR");
            this.resultView.resizeText();
            result = "0";
            return result;
        }
        int indexOfDot = result.indexOf(".");
        // A zero that carries a scale, such as "0E-25", is shown as "0".
        if (result.startsWith("0E")){
            result = "0";
        }else if ((indexOfDot > 0) && (!result.contains("E")) && (!result.contains("e"))) {
            // strip trailing zeros after the decimal point
            for (int i = result.length() - 1; i > indexOfDot; i--) {
                // Each pass tests only the last character, because a zero is cut before the index
                // moves left. "2.5000" drops three zeros and stops at "5"; "3.000" becomes "3.",
                // and the line below then drops the dot.
                int remainInteger = Integer.parseInt("0" + result.substring(i));
                if (remainInteger == 0) {
                    result = result.substring(0,i);
                } else {
                    break;
                }
            }
            if (indexOfDot == result.length() - 1){
                result = result.substring(0,result.length()-1);
            }
        }
        // A negative zero such as a typed "-0" that passes through unchanged is shown as "0".
        if (result.equalsIgnoreCase("-0")){
            result = "0";
        }
        return result;
    }

    /**
     * Applies one operator to two plain decimal strings with BigDecimal and returns the result's
     * toString, which may be in exponent form. Addition, subtraction and multiplication are exact.
     * Division keeps 25 decimal places rounded half up: 1 ÷ 3 gives "0." followed by 25 threes,
     * and 10 ÷ 4 gives 2.5 padded with zeros, which evaluate strips. A zero divisor for ÷ or %, or
     * any other operator character, sets error and returns "0".
     */
    private String computeBinary(String num1, String num2, char operator) {
        String result = "0";
        BigDecimal bigDecimalNum1 = new BigDecimal(num1);
        BigDecimal bigDecimalNum2 = new BigDecimal(num2);
        BigDecimal operationResult;
        if (operator == '+') {
            operationResult = bigDecimalNum1.add(bigDecimalNum2);
            result = operationResult.toString();
            return result;
        } else if (operator == '-') {
            operationResult = bigDecimalNum1.subtract(bigDecimalNum2);
            result = operationResult.toString();
            return result;
        } else if (operator == '\u00d7') {
            operationResult = bigDecimalNum1.multiply(bigDecimalNum2);
            result = operationResult.toString();
            return result;
        } else if (operator == '\u00f7') {
            double secondNumber = Double.parseDouble(num2);
            if (secondNumber != 0.0d) {
                operationResult = bigDecimalNum1.divide(bigDecimalNum2, 25, RoundingMode.HALF_UP);
                result = operationResult.toString();
                return result;
            }
            this.error = true;
            return result;
        } else if ( operator == '%' ) {
            double secondNumber = Double.parseDouble(num2);
            if (secondNumber != 0.0d) {
                operationResult = bigDecimalNum1.remainder(bigDecimalNum2);
                result = operationResult.toString();
                return result;
            }
            this.error = true;
            return result;
        } else {
            this.error = true;
            return result;
        }
    }

    /**
     * Loads a number from the clipboard or from a history row into the entry, replacing what was
     * there. Text with an exponent, or text BigDecimal cannot parse, only shows an error toast.
     * The sign goes through toggleSign and the digits through appendDigit, so mode state such as
     * the formula " ( " stays consistent, and a trailing "%" is added back with applyPercent. In
     * tradition mode a value ending in "%" is left out.
     */
    private void insertPastedNumber(String rawText) {
        String toHandle;
        boolean containsPercent = false;
        if (rawText.contains("E") || rawText.contains("e")) {
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (rawText.endsWith("%")) {
                    toHandle = rawText.substring(0, rawText.length() - 1);
                    containsPercent = true;
                } else {
                    toHandle = rawText;
                }
                if ( ! this.traditionMode || ! containsPercent ) {
                    // Built only to validate the text; a NumberFormatException lands in the catch
                    // below before any state changes.
                    BigDecimal bigDecimalRaw = new BigDecimal(toHandle);
                    this.clearEntry();
                    // With justCalculated false and input "-12.5": clearEntry leaves "0",
                    // toggleSign gives "-0", and appendDigit turns that into "-" and then "-12.5".
                    if (toHandle.startsWith("-")) {
                        this.toggleSign();
                        toHandle = toHandle.substring(1);
                    }
                    this.appendDigit(toHandle);
                    if (containsPercent) {
                        this.applyPercent();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isOpenParen(String token) {
        if (token.equalsIgnoreCase("(")) {
            return true;
        }
        return false;
    }

    /**
     * An operator is any key of operatorPrecedence, so "%", "(" and ")" are not operators here,
     * and a signed number such as "-5" counts as an operand.
     */
    private boolean isOperator(String token) {
        if (this.operatorPrecedence.containsKey(token)) {
            return true;
        }
        return false;
    }

    private boolean isCloseParen(String token) {
        if (token.equalsIgnoreCase(")")) {
            return true;
        }
        return false;
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Starts Mobile Ads initialization; initViews calls this on a new background thread.
     */
    private void initAds() {
        MobileAds.initialize( this, initializationStatus -> onAdsInitialized(initializationStatus) );
    }

    /**
     * Reloads every row from the history store into historyItems. The adapter is built on the
     * first call and only notified on later ones, and the list is then scrolled to the top.
     */
    private void refreshHistory() {
        this.historyItems.clear();
        this.historyItems.addAll(this.historyStore.getHistory());
        if (this.historyAdapter == null) {
            this.historyAdapter = new HistoryAdapter(this, this.historyItems);
            this.historyListView.setAdapter(this.historyAdapter);
        } else {
            this.historyAdapter.notifyDataSetChanged();
        }
        this.historyListView.scrollTo(0, 0);
    }

    /**
     * Resets the entry to "0" and marks it as entered; used by delete, long-press delete and
     * paste. A pending error also clears the expression and the error flag. In formula mode a
     * negative entry takes its opening " ( " with it, so clearing "-5" after "3 ×" removes the
     * parenthesis added for it and clears needsCloseParen. In tradition mode the pending operator
     * and left operand stay.
     */
    private void clearEntry() {
        if ( this.error ) {
            this.expression = "";
            this.expressionView.setText("");
            this.expressionView.resizeText();
            this.error = false;
        } else if ( ! this.traditionMode )  {
            String currentInputSign = this.currentInput.substring(0, 1);
            if ( currentInputSign.equalsIgnoreCase("-") ) {
                if ( this.expression.endsWith(" ( ") ) {
                    this.expression = this.expression.substring(0, this.expression.length()-3);
                }
                this.expressionView.setText(this.expression);
                this.expressionView.resizeText();
                this.needsCloseParen = false;
            }
        }
        this.currentInput = "0";
        this.resultView.setText(addThousandsSeparators(this.currentInput));
        this.resultView.resizeText();
        this.numberEntered = true;
    }

    // Converts the space-separated infix expression to postfix order; returns null on an unmatched ")"
    private Queue toPostfix(String expr) {
        // Shunting-yard over whitespace-separated tokens: operands go straight to the queue and
        // operators wait on the stack. "3 + 4 × 2" gives 3 4 2 × +, and "8 - 2 - 1" gives 8 2 - 1
        // -, because an operator of equal precedence pops the earlier one first, which keeps
        // evaluation left to right.
        Queue queue = new LinkedList();
        Stack stack = new Stack();
        StringTokenizer tokenizer = new StringTokenizer(expr);
        while ( tokenizer.hasMoreTokens() ) {
            String nextToken = tokenizer.nextToken();
            if ( isOperator(nextToken) ) {
                while ( !stack.isEmpty()&&isOperator((String) stack.lastElement())&&getPrecedence(nextToken)<=getPrecedence((String) stack.lastElement()) ) {
                    queue.offer((String)stack.pop());
                }
                stack.push(nextToken);
            } else if ( isOpenParen(nextToken) ) {
                stack.push(nextToken);
            } else if ( isCloseParen(nextToken) ) {
                while ( ( ! stack.isEmpty() ) && ( ! isOpenParen((String) stack.lastElement()) ) ) {
                    queue.offer((String)stack.pop());
                }
                if ( stack.isEmpty() ) {
                    return null;
                }
                if ( isOpenParen( (String) stack.lastElement() ) ) {
                    stack.pop();
                }
            } else {
                queue.offer(nextToken);
            }
        }
        // Remaining operators are flushed, but the loop halts at the first unclosed "(" it meets;
        // the formula "=" key appends the missing ")" before evaluating.
        while ( ( ! stack.isEmpty() ) && ( ! isOpenParen((String) stack.lastElement()) ) ) {
            queue.offer((String)stack.pop());
        }
        return queue;
    }

    /**
     * Unboxes the stored precedence; callers pass only tokens that isOperator has accepted.
     */
    private int getPrecedence(String op) {
        return (Integer) this.operatorPrecedence.get(op);
    }

    /**
     * Wires every key, the history list, the drawer and the copy/paste panel. It reads the view
     * fields, so initViews must have run first. Handlers that differ by mode check traditionMode
     * on each press, so a mode change made in settings applies at once.
     */
    private void setupListeners() {
        AppLogger.logEnter(tag);
        // Long-pressing the result shows the copy/paste panel and changes the result colours until
        // the panel is dismissed; returning false leaves the long click unconsumed.
        this.resultView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                resultView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
                resultView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                copyPasteAlertLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // Tapping a history row loads its result into the entry, but only for rows stored without
        // error; commas from the stored display text are removed first.
        this.historyListView.setOnItemClickListener( new OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                AppLogger.logClick(tag, "listViewHistory");
                Map selectedMap = (Map)parent.getItemAtPosition(position);
                playKeyFeedback();
                String errorState = (String)selectedMap.get("error");
                String rawSelectedValue;
                if("0".equals(errorState)){
                    rawSelectedValue = (String)selectedMap.get("result");
                    insertPastedNumber(rawSelectedValue.replace(",",""));
                }
            }
        });
        // Long-pressing a row copies its result, without commas, to the clipboard as plain text.
        this.historyListView.setOnItemLongClickListener( new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
                playKeyFeedback();
                Map selectedMap = (Map)parent.getItemAtPosition(position);
                String resultOnly = (String)selectedMap.get("result");
                String plainResult = resultOnly.replace(",", "");
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(plainResult, plainResult));
                Toast.makeText(getApplicationContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // The handle image follows the drawer state.
        this.drawer.setOnDrawerOpenListener( new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                drawerHandle.setImageResource(R.drawable.btn_sliding_drawerhandle_down);
            }
        });
        this.drawer.setOnDrawerCloseListener( new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                drawerHandle.setImageResource(R.drawable.btn_sliding_drawerhandle_up);
            }
        });
        // MC zeroes memory and clears the expression view, which in tradition mode shows the "M:"
        // value.
        this.memoryClearButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                memoryValue = "0";
                expressionView.setText("");
                expressionView.resizeText();
            }
        });
        // MR puts the memory value into the entry as if it had been typed; after an error it also
        // drops the pending operation.
        this.memoryRecallButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if (error) {
                    expression = "";
                    lastOperand = "0";
                    error = false;
                }
                currentInput = memoryValue;
                numberEntered = true;
                resultView.setText(addThousandsSeparators(currentInput));
                resultView.resizeText();
            }
        });
        // MS first finishes a pending tradition step, so 5 + 3 MS computes 8 and leaves 8 as the
        // new left operand. It then stores the entry and shows it as "M:" on the expression view.
        // Nothing is stored if that evaluation failed.
        this.memoryStoreButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                if ((expression.equalsIgnoreCase(" + ")) || (expression.equalsIgnoreCase(" - ")) || (expression.equalsIgnoreCase(" \u00d7 ")) || (expression.equalsIgnoreCase(" \u00f7 "))) {
                    expression += currentInput;
                    numberEntered = false;
                    currentInput = evaluate(lastOperand + expression);
                    lastOperand = currentInput;
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                    justCalculated = true;
                }
                if (error) {
                    return;
                }
                memoryValue = currentInput;
                expressionView.setText("M:" + addThousandsSeparators(memoryValue));
                expressionView.resizeText();
            }
        });
        // M+ finishes a pending step the same way, then adds the entry to memory through evaluate:
        // memory "2" and entry "3" evaluate "2 + 3" and store "5". Because evaluate sets
        // justCalculated, the next digit starts a new entry.
        this.memoryPlusButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                if ((expression.equalsIgnoreCase(" + ")) || (expression.equalsIgnoreCase(" - ")) || (expression.equalsIgnoreCase(" \u00d7 ")) || (expression.equalsIgnoreCase(" \u00f7 "))) {
                    expression += currentInput;
                    numberEntered = false;
                    currentInput = evaluate(lastOperand + expression);
                    lastOperand = currentInput;
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                    justCalculated = true;
                }
                if (error) {
                    return;
                }
                String cmd = memoryValue + " + " + currentInput;
                String rawResult = evaluate(cmd);
                if(error){
                    return;
                }
                memoryValue = rawResult;
                expressionView.setText("M:" + addThousandsSeparators(memoryValue));
                expressionView.resizeText();
            }
        });
        // M- mirrors M+ with subtraction: memory "2" and entry "3" store "-1".
        this.memoryMinusButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if((expression.equalsIgnoreCase(" + ")) || (expression.equalsIgnoreCase(" - ")) || (expression.equalsIgnoreCase(" \u00d7 ")) || (expression.equalsIgnoreCase(" \u00f7 "))){
                    expression += currentInput;
                    numberEntered = false;
                    currentInput = evaluate(lastOperand + expression);
                    lastOperand = currentInput;
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                    justCalculated = true;
                }
                if(error){
                    return;
                }
                String cmd = memoryValue + " - " + currentInput;
                String rawResult = evaluate(cmd);
                if (error) {
                    return;
                }
                memoryValue = rawResult;
                expressionView.setText("M:" + addThousandsSeparators(memoryValue));
                expressionView.resizeText();
            }
        });
        // Each digit key plays feedback and then appends its single digit through appendDigit.
        this.digitZeroButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("0");
            }
        });
        this.digitOneButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("1");
            }
        });
        this.digitTwoButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("2");
            }
        });
        this.digitThreeButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("3");
            }
        });
        this.digitFourButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("4");
            }
        });
        this.digitFiveButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("5");
            }
        });
        this.digitSixButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("6");
            }
        });
        this.digitSevenButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
               playKeyFeedback();
               appendDigit("7");
            }
        });
        this.digitEightButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("8");
            }
        });
        this.digitNineButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                appendDigit("9");
            }
        });
        // Point key. An error or a finished result starts a new entry, and a point right after ")"
        // is ignored. An empty entry becomes "0", and a point is added only once. It goes in front
        // of a trailing "%" or an exponent letter, so "12%" becomes "12.%".
        this.pointButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                if(error){
                    expression = "";
                    expressionView.setText(expression);
                    expressionView.resizeText();
                    currentInput = "";
                    error = false;
                } else if ( expression.endsWith(" ) ") ) {
                    return;
                }

                if ( justCalculated ) {
                    currentInput = "";
                    justCalculated = false;
                }

                if ( currentInput.isEmpty() ) {
                    currentInput = "0";
                }
                if(currentInput.contains(".")) {
                } else if ( currentInput.contains("%") ) {
                    currentInput = currentInput.replace("%",".%");
                } else if( currentInput.contains("e") ) {
                    currentInput = currentInput.replace("e",".e");
                } else if ( currentInput.contains("E") ) {
                    currentInput = currentInput.replace("E",".E");
                } else {
                    currentInput = currentInput + ".";
                }
                resultView.setText(addThousandsSeparators(currentInput));
                resultView.resizeText();
                numberEntered = true;
            }
        });
        // In tradition mode % works against the pending step: 200 + 10 % evaluates "200 × 10 ÷
        // 100" to 20, so "=" then gives 220. With no pending operator the entry is divided by 100
        // and also becomes the left operand. Formula mode passes the key to applyPercent.
        this.percentButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if ( traditionMode ) {
                    if ( error ) {
                        return;
                    }
                    if((expression.equalsIgnoreCase(" + ")) || (expression.equalsIgnoreCase(" - ")) || (expression.equalsIgnoreCase(" \u00d7 ")) || (expression.equalsIgnoreCase(" \u00f7 "))){
                        currentInput = evaluate(lastOperand + " \u00d7 " + currentInput + " \u00f7 100");
                    } else {
                        currentInput = evaluate(currentInput + " \u00f7 100");
                        lastOperand = currentInput;
                    }
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                } else {
                    applyPercent();
                }
            }
        });
        // C resets the calculation in both modes and keeps memory. Tradition mode also clears the
        // operator highlight and leaves the expression view, which may show "M:", as it is;
        // formula mode clears that view.
        this.clearButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if (traditionMode) {
                    expression = "";
                    currentInput = "0";
                    lastOperand = "0";
                    justCalculated = false;
                    numberEntered = true;
                    error = false;
                    lastAction = "";

                    updateOperatorIcons();

                    needsCloseParen = false;
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                } else {
                    expression = "";
                    currentInput = "0";
                    lastOperand = "0";
                    justCalculated = false;
                    numberEntered = true;
                    error = false;
                    needsCloseParen = false;
                    expressionView.setText(expression);
                    expressionView.resizeText();
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                }
            }
        });
        // Operator keys route by mode: setPendingOperator in tradition mode, applyOperator in
        // formula mode.
        this.addButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if ( traditionMode ) {
                    setPendingOperator(" + ");
                } else {
                    applyOperator(" + ");
                }
            }
        });
        this.minusButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if ( traditionMode ) {
                    setPendingOperator(" - ");
                } else {
                    applyOperator(" - ");
                }
            }
        });
        this.multiplyButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if ( traditionMode ) {
                    setPendingOperator(" \u00d7 ");
                } else {
                    applyOperator(" \u00d7 ");
                }
            }
        });
        this.divideButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
               playKeyFeedback();
               if ( traditionMode ) {
                   setPendingOperator(" \u00f7 ");
               } else {
                   applyOperator(" \u00f7 ");
               }
            }
        });
        this.plusOrMinusButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                toggleSign();
            }
        });
        // Opening parenthesis. It is refused while an error is set and right after ")". " ( " is
        // appended only when expression is empty or ends with a spaced token, and the current
        // entry is not moved into expression.
        this.openParenButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if ( error ) {
                    return;
                }
                if ( expression.endsWith(" ) ") ) {
                    return;
                }
                if ( (expression.isEmpty() || expression.endsWith(" ")) && !expression.endsWith(" ) ")) {
                     expression += " ( ";
                }
                if ( ( expression.endsWith(" ") ) && ( ! expression.endsWith(" ( ") || expression.endsWith(" ) ") ) ) {
                     currentInput = "0";
                     resultView.setText(addThousandsSeparators(currentInput));
                     resultView.resizeText();
                }
                expressionView.setText(expression);
                expressionView.resizeText();
            }
        });
        // Closing parenthesis. It works only after a spaced token and only when an unmatched "("
        // exists, which is tested by running toPostfix on expression plus " ) ". A typed number is
        // closed together with the parenthesis and the whole expression is evaluated for display;
        // right after ")", a further ")" closes an outer group.
        this.closeParenButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                if ( error ) {
                    return;
                }
                if ((!expression.endsWith(" ")) || (toPostfix(expression + " ) ") == null)) {

                } else  if ( numberEntered ) {
                    expression += currentInput + " ) ";

                    currentInput = evaluate(expression);
                    numberEntered = false;

                    expressionView.setText(expression);
                    expressionView.resizeText();

                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                } else if ( expression.endsWith(" ) ") ) {
                    expression += " ) ";

                    currentInput = evaluate(expression);
                    numberEntered = false;

                    expressionView.setText(expression);
                    expressionView.resizeText();

                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                }
            }
        });
        // Backspace on the entry. The sign is set aside so only digits are cut: "-12" becomes
        // "-1", and "12%" loses its "%" first. Exponent-form entries are cleared instead. When one
        // character is left, the sign is put back before clearEntry runs, so in formula mode
        // clearEntry sees the minus and removes the " ( " that toggleSign added.
        this.deleteButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                if ( error ) {
                    return;
                }
                String currentInputSign = currentInput.substring(0, 1);
                String minusString = "";
                if ( currentInputSign.equalsIgnoreCase("-") ) {
                    minusString = "-";
                    currentInput = currentInput.substring(1);
                }
                if (currentInput.contains("E+")) {
                    currentInput = minusString + currentInput;
                    clearEntry();
                }
                if (currentInput.length() > 1) {
                    currentInput = minusString + currentInput.substring(0, currentInput.length() - 1);
                    resultView.setText(addThousandsSeparators(currentInput));
                    resultView.resizeText();
                    numberEntered = true;
                } else {
                    currentInput = minusString + currentInput;
                    clearEntry();
                }
            }
        });
        // Long press clears the whole entry at once.
        this.deleteButton.setOnLongClickListener( new OnLongClickListener() {
            @Override
            public boolean onLongClick( View v ) {
                playKeyFeedback();
                clearEntry();
                return false;
            }
        });
        // Equals key; it is ignored while error is set.
        this.equalButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                if ( error ) {
                    return;
                }
                // With a bare pending operator, the entry becomes the right operand. If a number
                // was typed after a previous "=", it becomes the new left operand and the old tail
                // such as " + 3" is kept. So 5 + 3 = shows 8, a second = evaluates "8 + 3", and
                // typing 2 = evaluates "2 + 3".
                if ( traditionMode ) {
                    if ((expression.equalsIgnoreCase(" + ")) || (expression.equalsIgnoreCase(" - ")) || (expression.equalsIgnoreCase(" \u00d7 ")) || (expression.equalsIgnoreCase(" \u00f7 "))) {
                        expression += currentInput;
                    } else if ( numberEntered ) {
                        lastOperand = currentInput;
                    }

                    currentInput = evaluate(lastOperand + expression);
                    if(!error){
                        resultView.setText(addThousandsSeparators(currentInput));
                        resultView.resizeText();
                    }
                    // Logged before lastOperand is overwritten, so the record reads "5 + 3 = ".
                    recordCalculation();

                    lastOperand = currentInput;
                    numberEntered = false;
                    justCalculated = true;
                    lastAction = "";

                    updateOperatorIcons();
                } else {
                    if ( numberEntered ) {
                        expression += currentInput;
                    }
                    // Closes the parenthesis that toggleSign opened for a negative entry.
                    if ( needsCloseParen ) {
                        expression += " ) ";
                    }
                    if ( !expression.isEmpty() ) {
                        // drop trailing operators and open parentheses
                        while ( expression.length() >= 3 ) {
                            // The symbol of a trailing " X " token sits at length - 2. "3 + 4 × "
                            // loses " × ", and the loop repeats for stacked tokens such as an
                            // operator followed by " ( ".
                            String lastSymbol = expression.substring(expression.length() - 2, expression.length() - 1);
                            if ( !isOperator(lastSymbol) && !lastSymbol.equals("(") ) {
                                break;
                            }
                            expression = expression.substring(0, expression.length() - 3);
                        }
                        // close any parentheses still open
                        int openCount = expression.split("\\(").length - 1;
                        // split drops trailing empty pieces, but the trimming above leaves no
                        // trailing "(", so the piece count minus one counts each parenthesis. " (
                        // 2 + ( 3" has two "(" and no ")", so two " ) " are appended.
                        int closeCount = expression.split("\\)").length - 1;
                        if ( openCount > closeCount ) {
                            for (int i = 0; i < openCount - closeCount; i++) {
                                expression += " ) ";
                            }
                        }
                        // justCalculated still being set means no digit was typed since the last
                        // evaluation, and currentInput already holds that result, so it is reused.
                        if ( !justCalculated ) {
                            currentInput = evaluate(expression);
                            if(currentInput.endsWith(".0")){
                                currentInput = currentInput.substring(0, currentInput.length() - 2);
                            }
                        }
                        if ( !error ) {
                            resultView.setText(addThousandsSeparators(currentInput));
                            resultView.resizeText();
                        }

                        // After logging, expression is emptied while the result stays in
                        // currentInput, so the next operator key continues from it through
                        // applyOperator's empty-expression branch.
                        recordCalculation();

                        needsCloseParen = false;
                        numberEntered = false;
                        expression = "";
                        expressionView.setText(expression);
                        expressionView.resizeText();
                    }
                }
            }
        });
        // Opens settings with request code 1, which onActivityResult checks before applying the
        // theme again.
        this.settingButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivityForResult(settingIntent, 1);
                MainActivity.this.overridePendingTransition(R.anim.grow_from_bottomleft_to_topright, R.anim.nothing);
            }
        });
        // Setting a listener makes the drawer panel clickable, so taps on its empty area stop at
        // the panel.
        this.drawerContent.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Tapping the panel outside its buttons dismisses it and restores the result colours.
        this.copyPasteAlertLayout.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                resultView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                resultView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, android.R.color.transparent));
                copyPasteAlertLayout.setVisibility(View.GONE);
            }
        });
        // Copies the shown result without commas, then dismisses the panel.
        this.copyButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                playKeyFeedback();
                String resultOnly = resultView.getText().toString();
                String plainResult = resultOnly.replace(",", "");
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(plainResult, plainResult));
                resultView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                resultView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                copyPasteAlertLayout.setVisibility(View.GONE);
            }
        });
        // Reads the first clipboard item as text. Any failure, such as an empty clipboard, is
        // ignored, and the panel still closes.
        this.pasteButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                playKeyFeedback();
                try{
                    String rawText = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
                    insertPastedNumber(rawText);
                }catch(Exception e){

                }
                resultView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                resultView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                copyPasteAlertLayout.setVisibility(View.GONE);
            }
        });
        // Deletes all history rows and reloads the now-empty list.
        this.cleanHistoryButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
               historyStore.clearHistory();
               refreshHistory();
            }
        });
    }

    /**
     * Inflates the layout, looks up every view and opens the drawer. It then runs applyTheme,
     * which needs those views and may reset calculation state, and loads the history. Ads are
     * initialized on a separate thread.
     */
    private void initViews() {
        AppLogger.logEnter(tag);
        setContentView(R.layout.main);

        this.rootLayout = findViewById(R.id.frameLayoutRoot);
        this.drawerContent = findViewById(R.id.slidingDrawerContent);
        this.luckyIcon = findViewById(R.id.imageViewLuckyIcon);
        this.historyLayout = findViewById(R.id.linearLayoutHistoryRoot);
        this.historyListView = findViewById(R.id.listViewHistory);

        this.drawer = findViewById(R.id.slidingDrawer);
        this.drawer.open();
        this.drawerHandle = findViewById(R.id.button_sliding_drawerhandle);
        this.memoryClearButton = findViewById(R.id.button_mc);
        this.memoryRecallButton = findViewById(R.id.button_mr);
        this.memoryStoreButton = findViewById(R.id.button_ms);
        this.memoryPlusButton = findViewById(R.id.button_mp);
        this.memoryMinusButton = findViewById(R.id.button_mm);
        this.digitZeroButton = findViewById(R.id.button_0);
        this.digitOneButton = findViewById(R.id.button_1);
        this.digitTwoButton = findViewById(R.id.button_2);
        this.digitThreeButton = findViewById(R.id.button_3);
        this.digitFourButton = findViewById(R.id.button_4);
        this.digitFiveButton = findViewById(R.id.button_5);
        this.digitSixButton = findViewById(R.id.button_6);
        this.digitSevenButton = findViewById(R.id.button_7);
        this.digitEightButton =  findViewById(R.id.button_8);
        this.digitNineButton = findViewById(R.id.button_9);
        this.pointButton = findViewById(R.id.button_point);
        this.percentButton = findViewById(R.id.button_percent);
        this.clearButton = findViewById(R.id.button_clean);
        this.divideButton = findViewById(R.id.button_divide);
        this.multiplyButton = findViewById(R.id.button_time);
        this.deleteButton = findViewById(R.id.button_del);
        this.minusButton = findViewById(R.id.button_minus);
        this.addButton = findViewById(R.id.button_add);
        this.plusOrMinusButton = findViewById(R.id.button_plus_or_minus);
        this.openParenButton = findViewById(R.id.button_parenthesis_left);
        this.closeParenButton = findViewById(R.id.button_parenthesis_right);
        this.settingButton = findViewById(R.id.button_setting);
        this.equalButton = findViewById(R.id.button_equal);
        this.expressionView = findViewById(R.id.textView1);
        this.resultView = findViewById(R.id.textView2);
        this.copyPasteAlertLayout = findViewById(R.id.linearLayoutCopyPasteAlert);
        this.copyButton = findViewById(R.id.buttonCopy);
        this.pasteButton = findViewById(R.id.buttonPaste);
        this.cleanHistoryButton =  findViewById(R.id.buttonCleanHistory);

        applyTheme();

        refreshHistory();
        new Thread( () -> initAds() ).start();
    }

    /**
     * Shows the "_s" image on the button whose operator matches lastAction and the plain image on
     * the other three; any other value, including "", shows all four plain.
     */
    private void updateOperatorIcons() {
        switch (this.lastAction) {
            case " + " -> {
                this.addButton.setImageResource(R.drawable.btn_add_s);
                this.minusButton.setImageResource(R.drawable.btn_minus);
                this.multiplyButton.setImageResource(R.drawable.btn_time);
                this.divideButton.setImageResource(R.drawable.btn_divide);
            }
            case " - " -> {
                this.addButton.setImageResource(R.drawable.btn_add);
                this.minusButton.setImageResource(R.drawable.btn_minus_s);
                this.multiplyButton.setImageResource(R.drawable.btn_time);
                this.divideButton.setImageResource(R.drawable.btn_divide);
            }
            case " \u00d7 " -> {
                this.addButton.setImageResource(R.drawable.btn_add);
                this.minusButton.setImageResource(R.drawable.btn_minus);
                this.multiplyButton.setImageResource(R.drawable.btn_time_s);
                this.divideButton.setImageResource(R.drawable.btn_divide);
            }
            case " \u00f7 " -> {
                this.addButton.setImageResource(R.drawable.btn_add);
                this.minusButton.setImageResource(R.drawable.btn_minus);
                this.multiplyButton.setImageResource(R.drawable.btn_time);
                this.divideButton.setImageResource(R.drawable.btn_divide_s);
            }
            default -> {
                this.addButton.setImageResource(R.drawable.btn_add);
                this.minusButton.setImageResource(R.drawable.btn_minus);
                this.multiplyButton.setImageResource(R.drawable.btn_time);
                this.divideButton.setImageResource(R.drawable.btn_divide);
            }
        }
    }

    /**
     * Applies every appearance and mode preference; it is called from initViews and after settings
     * return. It sets keep-screen-on, the optional corner image, the backgrounds, the mode, the
     * zero-key width for the orientation, and a fresh background from ButtonStyles for each key.
     * Switching mode, or the first run, resets the calculation state except memory.
     */
    private void applyTheme() {
        AppLogger.logEnter(tag);

        if(preferences.getBoolean("keep_screen", false)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Stored defaults apply when these preferences were never set; the colour is also copied
        // into a separate preferences file named "color".
        int colorToApply = preferences.getInt("color", -14774017);
        int styleToApply = preferences.getInt("style", 0);

        getSharedPreferences("color", MODE_PRIVATE).edit().putInt("color", colorToApply).apply();

        // lucky_icon selects one of three bundled images, a "custom" icon.png from the app data
        // directory (hidden when that file is absent), or none.
        if ( preferences.getString("lucky_icon", "none").equalsIgnoreCase("none") ) {
            this.luckyIcon.setVisibility(View.GONE);
        } else if ( preferences.getString("lucky_icon", "none").equalsIgnoreCase("nt50") ) {
            this.luckyIcon.setVisibility(View.VISIBLE);
            this.luckyIcon.setImageResource(R.drawable.icon_nt50);
        } else if ( preferences.getString("lucky_icon", "none").equalsIgnoreCase("good_fortune") ) {
            this.luckyIcon.setVisibility(View.VISIBLE);
            this.luckyIcon.setImageResource(R.drawable.icon_lucky);
        } else if ( preferences.getString("lucky_icon", "none").equalsIgnoreCase("500") ) {
            this.luckyIcon.setVisibility(View.VISIBLE);
            this.luckyIcon.setImageResource(R.drawable.icon_500);
        } else if ( preferences.getString("lucky_icon", "none").equalsIgnoreCase("custom") ) {
            File customImage = new File(StoragePaths.dataDir(MyApp.getAppContext()) + "icon.png");
            if ( customImage.exists() ) {
                Bitmap customImageBitmap = BitmapFactory.decodeFile(customImage.getAbsolutePath());
                this.luckyIcon.setVisibility(View.VISIBLE);
                this.luckyIcon.setImageBitmap(customImageBitmap);
            } else {
                this.luckyIcon.setVisibility(View.GONE);
            }
        }

        boolean isRainbow = preferences.getBoolean("RAINBOW", false);

        // Each view gets its own GradientDrawable of six fixed colours, and the history panel's
        // copy is darkened by a multiply filter.
        if (isRainbow) {
            GradientDrawable gradient = new GradientDrawable(Orientation.LEFT_RIGHT, new int[]{ 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 });
            this.rootLayout.setBackground(gradient);

            GradientDrawable historyGradient = new GradientDrawable(Orientation.LEFT_RIGHT, new int[]{ 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 });
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);

            this.historyLayout.setBackground(historyGradient);
            this.historyLayout.getBackground().setColorFilter(colorFilter);

            GradientDrawable drawerGradient = new GradientDrawable(Orientation.LEFT_RIGHT, new int[]{ 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 });
            this.drawerContent.setBackground(drawerGradient);
        } else {
            // The multiply filter tints the bg drawable with the chosen colour on both the root
            // and the drawer; the history panel gets no background.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colorToApply, PorterDuff.Mode.MULTIPLY);

            this.rootLayout.setBackgroundResource(R.drawable.bg);
            this.rootLayout.getBackground().setColorFilter(colorFilter);

            this.historyLayout.setBackground(null);

            this.drawerContent.setBackgroundResource(R.drawable.bg);
            this.drawerContent.getBackground().setColorFilter(colorFilter);
        }

        if ( preferences.getString("mode", "tradition").equalsIgnoreCase("tradition") ) {
            // State is reset only on the first pass or when switching from formula mode, so
            // returning from settings without a mode change keeps the calculation. Restored
            // instance state brings back firstRun as false, so recreation keeps it too.
            if (this.firstRun || ( ! this.traditionMode ) ) {
                this.firstRun = false;
                this.traditionMode = true;
                this.expression = "";
                this.lastAction = "";
                this.currentInput = "0";
                this.justCalculated = false;
                this.numberEntered = true;
                this.error = false;
                this.needsCloseParen = false;

                this.expressionView.setText("");
                this.expressionView.resizeText();
                this.resultView.setText(addThousandsSeparators(this.currentInput));
                this.resultView.resizeText();
            }
            this.memoryClearButton.setVisibility(View.VISIBLE);
            this.memoryRecallButton.setVisibility(View.VISIBLE);
            this.memoryStoreButton.setVisibility(View.VISIBLE);
            this.memoryPlusButton.setVisibility(View.VISIBLE);
            this.memoryMinusButton.setVisibility(View.VISIBLE);
            this.memoryClearButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
            this.memoryRecallButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
            this.memoryStoreButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
            this.memoryPlusButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
            this.memoryMinusButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        } else if ( preferences.getString("mode", "tradition").equalsIgnoreCase("formula") ) {
            // Formula mode hides the memory keys; its reset rule mirrors the tradition branch.
            if ( this.firstRun || this.traditionMode ) {
                this.firstRun = false;
                this.traditionMode = false;
                this.expression = "";
                this.lastAction = "";
                this.currentInput = "0";
                this.justCalculated = false;
                this.numberEntered = true;
                this.error = false;
                this.needsCloseParen = false;

                this.expressionView.setText("");
                this.expressionView.resizeText();
                this.resultView.setText(addThousandsSeparators(currentInput));
                this.resultView.resizeText();
            }
            this.memoryClearButton.setVisibility(View.GONE);
            this.memoryRecallButton.setVisibility(View.GONE);
            this.memoryStoreButton.setVisibility(View.GONE);
            this.memoryPlusButton.setVisibility(View.GONE);
            this.memoryMinusButton.setVisibility(View.GONE);
            this.openParenButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        }

        // The zero key's layout weight and the parenthesis keys depend on orientation and mode.
        // Portrait tradition uses weight 0.75 and hides both parentheses; portrait formula uses
        // 0.25 and shows them; landscape uses 0.5 in both modes. Landscape tradition makes the
        // close key INVISIBLE, so it still takes up its space.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (preferences.getString("mode", "tradition").equalsIgnoreCase("tradition")) {
                    LinearLayout.LayoutParams zeroParams = (LinearLayout.LayoutParams) this.digitZeroButton.getLayoutParams();
                    zeroParams.weight = 0.75f;
                    this.digitZeroButton.setLayoutParams(zeroParams);
                    this.digitZeroButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, true, isRainbow));
                    this.openParenButton.setVisibility(View.GONE);
                    this.closeParenButton.setVisibility(View.GONE);
                } else if (preferences.getString("mode", "tradition").equalsIgnoreCase("formula")) {
                    LinearLayout.LayoutParams zeroParams = (LinearLayout.LayoutParams) this.digitZeroButton.getLayoutParams();
                    zeroParams.weight = 0.25f;
                    this.digitZeroButton.setLayoutParams(zeroParams);
                    this.digitZeroButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
                    this.openParenButton.setVisibility(View.VISIBLE);
                    this.closeParenButton.setVisibility(View.VISIBLE);
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if (preferences.getString("mode", "tradition").equalsIgnoreCase("tradition")) {
                    LinearLayout.LayoutParams zeroParams = (LinearLayout.LayoutParams)  this.digitZeroButton.getLayoutParams();
                    zeroParams.weight = 0.5f;
                    this.digitZeroButton.setLayoutParams(zeroParams);
                    this.digitZeroButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, true, isRainbow));
                    this.openParenButton.setVisibility(View.GONE);
                    this.closeParenButton.setVisibility(View.INVISIBLE);
                } else if (preferences.getString("mode", "tradition").equalsIgnoreCase("formula")) {
                    LinearLayout.LayoutParams zeroParams = (LinearLayout.LayoutParams)  this.digitZeroButton.getLayoutParams();
                    zeroParams.weight = 0.5f;
                    this.digitZeroButton.setLayoutParams(zeroParams);
                    this.digitZeroButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, true, isRainbow));
                    this.openParenButton.setVisibility(View.VISIBLE);
                    this.closeParenButton.setVisibility(View.VISIBLE);
                }
        }

        this.closeParenButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitOneButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitTwoButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitThreeButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitFourButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitFiveButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitSixButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitSevenButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitEightButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.digitNineButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.pointButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.percentButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.clearButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.deleteButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.addButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.minusButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.multiplyButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.divideButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.plusOrMinusButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.settingButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, false, isRainbow));
        this.equalButton.setBackground(ButtonStyles.createButtonBackground(colorToApply, styleToApply, MainActivity.this, true, isRainbow));

        // Restores the operator highlight for lastAction after the key backgrounds are rebuilt.
        updateOperatorIcons();
    }

    /**
     * On return from settings (request code 1), applies the orientation and the theme again so
     * changes take effect at once. A missing orientation value means portrait, since the first
     * test defaults to "port".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if ( preferences.getString("orientation", "port").equalsIgnoreCase("port") ) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if ( preferences.getString("orientation", "none").equalsIgnoreCase("land") ) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if ( preferences.getString("orientation", "none").equalsIgnoreCase("auto") ) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            applyTheme();
        }
    }

    /**
     * Logs the change and hands the rest to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLogger.logEnter(tag);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the activity in a fixed order: a one-time file copy, the saved-state restore,
     * orientation, the history store and operator table, the beep sound, then views, restored
     * texts and listeners. State is restored before initViews so applyTheme sees the restored
     * firstRun and mode and does not reset them. The two text views are restored after it because
     * applyTheme may overwrite them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While "update" is below 1, files under the external storage folders
        // Android/data/<package>/.temp/ and .data/ are copied into the directories from
        // StoragePaths. Any failure, such as a missing folder, is ignored, and the flag is set to
        // "1" either way, so this runs once.
        int updateStatus = Integer.parseInt(preferences.getString("update", "0") );
        if ( updateStatus < 1 ) {
            try {
                File sdCardRoot = Environment.getExternalStorageDirectory();
				String tempPath = sdCardRoot.toString() + "/Android/data/" + MyApp.getAppContext().getPackageName() + "/.temp/";
				File tempDir = new File(tempPath);
				File[] tempFiles = tempDir.listFiles();
				for (File tmpFile: tempFiles) {
				     FileUtils.copyFile(tempPath, tmpFile.getName(), StoragePaths.tempDir(this));
				}
				String dataPath = sdCardRoot.toString() + "/Android/data/" + MyApp.getAppContext().getPackageName() + "/.data/";
				File dataDir = new File(dataPath);
				File[] dataFiles = dataDir.listFiles();
				for (File dataFile: dataFiles) {
					 FileUtils.copyFile(dataPath, dataFile.getName(), StoragePaths.dataDir(this));
				}
            } catch (Exception e) {
            }
            preferences.edit().putString("update", "1").apply();
        }

        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState.
            this.expression = savedInstanceState.getString("cmd");
            this.currentInput = savedInstanceState.getString("temp");
            this.memoryValue = savedInstanceState.getString("m");
            this.traditionMode = savedInstanceState.getBoolean("modeTradition");
            this.lastOperand = savedInstanceState.getString("catchLastNum");
            this.firstRun = savedInstanceState.getBoolean("firstTimeOpen");
            this.justCalculated = savedInstanceState.getBoolean("didCalc");
            this.numberEntered = savedInstanceState.getBoolean("didEntryNum");
            this.error = savedInstanceState.getBoolean("error");
            this.needsCloseParen = savedInstanceState.getBoolean("needRightParenthesis");
            this.firstLaunch = savedInstanceState.getBoolean("firstTimeOpenAPP");
            this.lastAction = savedInstanceState.getString("traditionActionNow");
        }

        if ( preferences.getString("orientation", "port").equalsIgnoreCase("port") ) {
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ( preferences.getString("orientation", "none").equalsIgnoreCase("land") ) {
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ( preferences.getString("orientation", "none").equalsIgnoreCase("auto") ) {
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        this.historyStore = new HistoryDatabase(getApplicationContext());
        this.backKeyIntercepted = false;
        this.historyItems = new ArrayList();
        // Precedence table for toPostfix: × and ÷ bind tighter than + and -.
        this.operatorPrecedence.put("+", 1);
        this.operatorPrecedence.put("-", 1);
        this.operatorPrecedence.put("\u00d7", 2);
        this.operatorPrecedence.put("\u00f7", 2);

        this.beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep_6);

        // With keep_history off, the stored history is wiped each time the activity is created.
        if ( ! preferences.getBoolean("keep_history", true) ) {
            this.historyStore.clearHistory();
        }

        initViews();
        if (savedInstanceState != null) {
            expressionView.setText(savedInstanceState.getString("textView1"));
            expressionView.resizeText();
            resultView.setText(savedInstanceState.getString("textView2"));
            resultView.resizeText();
        }
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // MediaPlayer.create gives null when the sound cannot be prepared.
        if (this.beepPlayer != null) {
            this.beepPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppLogger.logCallerEnter(tag);
        super.onResume();

        // Cleared on the first resume; it is saved and restored with the other state.
        this.firstLaunch = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("MyBoolean", true);
        outState.putDouble("myDouble", 1.9);
        outState.putInt("MyInt", 1);

        // Each key below is read back in onCreate. The texts of both views are saved too, so the
        // separators and the "M:" text come back exactly as they were shown.
        outState.putString("cmd", this.expression);
        outState.putString("temp", this.currentInput);
        outState.putString("m", this.memoryValue);
        outState.putBoolean("modeTradition", this.traditionMode);
        outState.putString("catchLastNum", this.lastOperand);
        outState.putBoolean("firstTimeOpen", this.firstRun);
        outState.putBoolean("didCalc", this.justCalculated);
        outState.putBoolean("didEntryNum", this.numberEntered);
        outState.putBoolean("error", this.error);
        outState.putBoolean("needRightParenthesis", this.needsCloseParen);
        outState.putBoolean("firstTimeOpenAPP", this.firstLaunch);
        outState.putString("traditionActionNow", this.lastAction);
        outState.putString("textView1", expressionView.getText().toString());
        outState.putString("textView2", resultView.getText().toString());
    }
}
