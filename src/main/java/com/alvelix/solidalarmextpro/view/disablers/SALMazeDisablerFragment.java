/*
 * The maze is built once per fragment instance and drawn with showMaze after every change. Each
 * direction button moves the marker one cell when the square between the two cells is open, then
 * redraws. Reaching the bottom-right cell calls onDisableAlarm on the activity, which onAttach
 * stored as the listener.
 */
package com.alvelix.solidalarmextpro.view.disablers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvelix.solidalarmextpro.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * Stops the alarm when the marker is walked out of a small maze, made anew for each showing by a
 * randomized depth-first walk. The maze is drawn as text: '#' walls, '@' the marker, 'E' the exit.
 */
public class SALMazeDisablerFragment extends Fragment implements View.OnClickListener {

    /**
     * Cells per side, so the grid is 11 squares a side.
     */
    private static final int SIZE = 5;

    private static final char WALL = '#', OPEN = ' ', MARKER = '@', EXIT = 'E';

    private InterfaceDisableAlarm listener;

    /**
     * (2 * SIZE + 1) squares a side: cell (r, c) is at (2r + 1, 2c + 1), and the square between
     * two cells is open when a passage joins them.
     */
    private char[][] grid;

    /**
     * The marker's cell, not its grid square; it starts at the top-left cell.
     */
    private int row = 0, col = 0;

    private TextView txtMaze;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_maze_disabler, container, false);
        txtMaze = (TextView) v.findViewById(R.id.txtMaze);
        for (int id : new int[]{R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight}) {
            v.findViewById(id).setOnClickListener(this);
        }
        // Reused when onCreateView runs again on the same instance, so the maze and the marker's
        // place stay as they were.
        if (grid == null) {
            grid = makeMaze(new Random());
        }
        showMaze();
        return v;
    }

    private static char[][] makeMaze(Random random) {
        int side = 2 * SIZE + 1;
        char[][] g = new char[side][side];
        for (char[] line : g) {
            Arrays.fill(line, WALL);
        }
        g[1][1] = OPEN;
        // Depth-first walk with an explicit stack. Each step opens an unvisited neighbour and
        // pushes it, and a cell with no unvisited neighbour is popped. All 25 cells end up open,
        // with exactly one route between any two.
        Deque<int[]> path = new ArrayDeque<int[]>();
        path.push(new int[]{0, 0});
        while (!path.isEmpty()) {
            int[] cell = path.peek();
            List<int[]> next = new ArrayList<int[]>();
            for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                int r = cell[0] + d[0], c = cell[1] + d[1];
                // A cell whose centre square is still a wall has not been visited yet.
                if (r >= 0 && r < SIZE && c >= 0 && c < SIZE && g[2 * r + 1][2 * c + 1] == WALL) {
                    next.add(new int[]{r, c});
                }
            }
            if (next.isEmpty()) {
                path.pop();
                continue;
            }
            int[] to = next.get(random.nextInt(next.size()));
            // The square between cell (r, c) and neighbour (r', c') is at (r + r' + 1, c + c' +
            // 1). Going from (0, 0) to (0, 1), that is (1, 2).
            g[cell[0] + to[0] + 1][cell[1] + to[1] + 1] = OPEN;
            g[2 * to[0] + 1][2 * to[1] + 1] = OPEN;
            path.push(to);
        }
        return g;
    }

    private void showMaze() {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (r == 2 * row + 1 && c == 2 * col + 1) {
                    text.append(MARKER);
                } else if (r == 2 * SIZE - 1 && c == 2 * SIZE - 1) {
                    text.append(EXIT);
                } else {
                    text.append(grid[r][c]);
                }
            }
            text.append('\n');
        }
        txtMaze.setText(text);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int dr = id == R.id.btnUp ? -1 : id == R.id.btnDown ? 1 : 0;
        int dc = id == R.id.btnLeft ? -1 : id == R.id.btnRight ? 1 : 0;
        // The outer squares are all walls, so a move never leaves the maze.
        if (grid[2 * row + 1 + dr][2 * col + 1 + dc] != WALL) {
            row += dr;
            col += dc;
        }
        showMaze();
        // Checked after redrawing, so the text already shows the marker on the exit when the
        // listener is called.
        if (row == SIZE - 1 && col == SIZE - 1) {
            listener.onDisableAlarm();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        listener = (InterfaceDisableAlarm) activity;
    }
}
