package com.elvinor.braindesktop

// o aviso na primeira vez de cada recurso sensivel: diz em uma tela o que o
// acesso permite e o que se faz com os dados, antes do pedido do sistema.
class Disclosure(
    val icon: Int,
    val title: CharSequence,
    val accesses: List<CharSequence>,
    val why: CharSequence,
    val data: CharSequence,
    val next: CharSequence,
    val decline: CharSequence,
    // rotulo do botao de aceitar
    val allow: CharSequence = "Allow",
)
