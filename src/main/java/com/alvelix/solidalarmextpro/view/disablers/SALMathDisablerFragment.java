package com.alvelix.solidalarmextpro.view.disablers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelix.solidalarmextpro.R;

import java.util.Random;

/**
 * Stops the alarm once a number of arithmetic problems are solved in a row. A wrong answer starts
 * the count again with a new problem; an empty or unreadable answer is refused and changes nothing.
 */
public class SALMathDisablerFragment extends Fragment implements View.OnClickListener {

    public static final int DEFAULT_PROBLEMS = 3;

    public static final int DEFAULT_DIGITS = 2;

    private static final String ARG_PROBLEMS = "problems";

    private static final String ARG_DIGITS = "digits";

    private InterfaceDisableAlarm listener;

    private int problems = DEFAULT_PROBLEMS;

    private int digits = DEFAULT_DIGITS;

    private int solved = 0;

    private int answer;

    private final Random random = new Random();

    private TextView txtProblem;

    private EditText edtAnswer;

    /**
     * Sets how many problems must be solved in a row and how many digits their numbers have.
     * Called before the fragment is shown; kept in the arguments, so a recreated fragment keeps them.
     */
    public void initComplexity(int problems, int digits) {
        Bundle args = new Bundle();
        args.putInt(ARG_PROBLEMS, problems);
        args.putInt(ARG_DIGITS, digits);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            problems = getArguments().getInt(ARG_PROBLEMS);
            digits = getArguments().getInt(ARG_DIGITS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_math_disabler, container, false);
        txtProblem = (TextView) v.findViewById(R.id.txtProblem);
        edtAnswer = (EditText) v.findViewById(R.id.edtAnswer);
        v.findViewById(R.id.btnAnswer).setOnClickListener(this);
        nextProblem();
        return v;
    }

    private int randomNumber() {
        int min = (int) Math.pow(10, digits - 1);
        return min + random.nextInt(min * 9);
    }

    private void nextProblem() {
        int a = randomNumber();
        int b = randomNumber();
        boolean plus = random.nextBoolean();
        answer = plus ? a + b : a - b;
        txtProblem.setText(a + (plus ? " + " : " - ") + b + " =");
        edtAnswer.setText("");
    }

    @Override
    public void onClick(View v) {
        int value;
        try {
            value = Integer.parseInt(edtAnswer.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.math_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (value != answer) {
            solved = 0;
            Toast.makeText(getActivity(), R.string.math_wrong, Toast.LENGTH_SHORT).show();
        } else if (++solved >= problems) {
            listener.onDisableAlarm();
            return;
        }
        nextProblem();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        listener = (InterfaceDisableAlarm) activity;
    }
}
