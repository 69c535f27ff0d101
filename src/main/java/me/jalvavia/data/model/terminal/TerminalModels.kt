package me.jalvavia.data.model.terminal
